// Stand-in for Bukkit's org.bukkit.event.inventory.InventoryDragEvent.
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends Event implements Cancellable {

    private boolean cancelled;

    private final InventoryView view;
    private final ItemStack oldCursor;
    private final Set<Integer> rawSlots;

    public InventoryDragEvent(InventoryView view, ItemStack oldCursor, Set<Integer> rawSlots) {
        this.view = view;
        this.oldCursor = oldCursor;
        this.rawSlots = rawSlots;
    }

    public InventoryView getView() {
        return view;
    }

    /**
     * Returns the stored stack; Bukkit's returns a clone.
     */
    public ItemStack getOldCursor() {
        return oldCursor;
    }

    public Set<Integer> getRawSlots() {
        return rawSlots;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
