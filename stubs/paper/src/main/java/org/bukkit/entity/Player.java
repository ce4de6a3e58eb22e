// Stand-in for Bukkit's org.bukkit.entity.Player; an Adventure Audience, as on Paper.
package org.bukkit.entity;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, CommandSender, OfflinePlayer {

    @Override
    String getName();

    void playSound(Location location, Sound sound, float volume, float pitch);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    boolean performCommand(String command);

    Spigot spigot();

    /** BungeeCord chat components. */
    class Spigot {
        /**
         * Throws here; Spigot's sends the components to the player as chat.
         */
        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
