// Stand-in for Bukkit's org.bukkit.inventory.InventoryView: the top and bottom inventories a player sees.
package org.bukkit.inventory;

public interface InventoryView {

    Inventory getTopInventory();
}
