// Stand-in for Bukkit's org.bukkit.event.inventory.PrepareItemCraftEvent.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.CraftingInventory;

/**
 * Extends Event directly; Bukkit's extends InventoryEvent.
 */
public class PrepareItemCraftEvent extends Event {

    private final CraftingInventory inventory;

    public PrepareItemCraftEvent(CraftingInventory inventory) {
        this.inventory = inventory;
    }

    public CraftingInventory getInventory() {
        return inventory;
    }
}
