// Stand-in for Bukkit's org.bukkit.inventory.CraftingInventory: slot 0 the result, then the grid.
package org.bukkit.inventory;

public interface CraftingInventory extends Inventory {

    ItemStack[] getMatrix();

    void setResult(ItemStack result);
}
