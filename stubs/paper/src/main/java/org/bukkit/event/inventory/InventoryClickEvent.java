// Stand-in for Bukkit's org.bukkit.event.inventory.InventoryClickEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {

    private boolean cancelled;

    private final InventoryView view;
    private final HumanEntity who;
    private final int rawSlot;
    private final ItemStack current;
    private final ClickType click;
    private final int hotbarButton;

    /** {@code current} is the item in the raw slot; {@code hotbarButton} is -1 unless a number key. */
    public InventoryClickEvent(InventoryView view, HumanEntity who, int rawSlot, ItemStack current, ClickType click,
                               int hotbarButton) {
        this.view = view;
        this.who = who;
        this.rawSlot = rawSlot;
        this.current = current;
        this.click = click;
        this.hotbarButton = hotbarButton;
    }

    public InventoryView getView() {
        return view;
    }

    public HumanEntity getWhoClicked() {
        return who;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public ItemStack getCurrentItem() {
        return current;
    }

    public ItemStack getCursor() {
        return who.getItemOnCursor();
    }

    public ClickType getClick() {
        return click;
    }

    public int getHotbarButton() {
        return hotbarButton;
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
