// Stand-in for Bukkit's org.bukkit.event.player.PlayerInteractAtEntityEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerInteractAtEntityEvent extends PlayerInteractEntityEvent {

    /**
     * No clicked position, unlike Bukkit's constructor.
     */
    public PlayerInteractAtEntityEvent(Player player, Entity clicked, EquipmentSlot hand) {
        super(player, clicked, hand);
    }
}
