// Stand-in for Bukkit's org.bukkit.event.player.PlayerInteractEvent.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends Event implements Cancellable {

    /**
     * Plain flag; in Bukkit, cancelling sets useInteractedBlock to DENY and isCancelled reads it,
     * but here they stay independent.
     */
    private boolean cancelled;

    private final Player player;
    private final Action action;
    private final ItemStack item;
    private final Block clicked;
    private Result useBlock = Result.DEFAULT;

    public PlayerInteractEvent(Player player, Action action, ItemStack item, Block clicked) {
        this.player = player;
        this.action = action;
        this.item = item;
        this.clicked = clicked;
    }

    public Player getPlayer() {
        return player;
    }

    public Action getAction() {
        return action;
    }

    public ItemStack getItem() {
        return item;
    }

    public Block getClickedBlock() {
        return clicked;
    }

    public Result useInteractedBlock() {
        return useBlock;
    }

    public void setUseInteractedBlock(Result use) {
        useBlock = use;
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
