// Stand-in for Bukkit's org.bukkit.event.player.PlayerArmorStandManipulateEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerArmorStandManipulateEvent extends PlayerInteractEntityEvent {

    private final ItemStack playerItem;

    /**
     * Takes any Entity; Bukkit's requires an ArmorStand.
     */
    public PlayerArmorStandManipulateEvent(Player player, Entity stand, ItemStack playerItem, EquipmentSlot hand) {
        super(player, stand, hand);
        this.playerItem = playerItem;
    }

    public ItemStack getPlayerItem() {
        return playerItem;
    }
}
