// Stand-in for Bukkit's org.bukkit.entity.HumanEntity.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends Entity {

    String getName();

    PlayerInventory getInventory();

    ItemStack getItemOnCursor();

    void setItemOnCursor(ItemStack item);

    InventoryView openInventory(Inventory inventory);

    void closeInventory();
}
