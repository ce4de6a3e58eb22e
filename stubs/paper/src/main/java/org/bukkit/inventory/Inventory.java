// Stand-in for Bukkit's org.bukkit.inventory.Inventory.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.event.inventory.InventoryType;

public interface Inventory {

    InventoryType getType();

    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /** What did not fit, by the index of the argument. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    ItemStack[] getContents();

    InventoryHolder getHolder();
}
