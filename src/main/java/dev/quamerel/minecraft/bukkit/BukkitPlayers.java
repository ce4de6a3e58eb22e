/*
 * Answers the core's questions about players from the Bukkit server: presence, names, UUID by
 * exact name, free inventory slots and messaging. Every method looks the player up again by UUID,
 * so an offline player yields false, empty, zero or no message rather than an error.
 */
package dev.quamerel.minecraft.bukkit;

import dev.quamerel.minecraft.core.api.OnlinePlayer;
import dev.quamerel.minecraft.core.platform.Players;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Os jogadores do servidor Bukkit, para o núcleo. */
final class BukkitPlayers implements Players {

    private final Server server;

    BukkitPlayers(Server server) {
        this.server = server;
    }

    @Override
    public boolean isOnline(UUID player) {
        return server.getPlayer(player) != null;
    }

    @Override
    public Optional<String> name(UUID player) {
        Player online = server.getPlayer(player);
        if (online != null) {
            return Optional.of(online.getName());
        }
        // Offline players fall back to the server's offline record, whose name can be null; a null
        // name becomes an empty Optional.
        return Optional.ofNullable(server.getOfflinePlayer(player).getName());
    }

    @Override
    public Optional<UUID> onlineByName(String name) {
        // getPlayerExact matches the whole name, not a prefix, so a partial nick finds no one.
        Player online = server.getPlayerExact(name);
        return online == null ? Optional.<UUID>empty() : Optional.of(online.getUniqueId());
    }

    @Override
    public int freeSlots(UUID player) {
        Player online = server.getPlayer(player);
        if (online == null) {
            // An offline player counts as having no free slots.
            return 0;
        }
        // STORAGE, não CONTENTS: só os slots de armazenamento, sem os da armadura.
        int free = 0;
        for (ItemStack item : online.getInventory().getStorageContents()) {
            if (Compat.isAir(item)) {
                free++;
            }
        }
        return free;
    }

    @Override
    public List<OnlinePlayer> online() {
        List<OnlinePlayer> all = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) {
            // Free slots are counted for each player at the moment of the call, so the list is a
            // snapshot.
            all.add(new OnlinePlayer(p.getUniqueId(), p.getName(), freeSlots(p.getUniqueId())));
        }
        return all;
    }

    @Override
    public void message(UUID player, String text) {
        Player online = server.getPlayer(player);
        if (online != null) {
            online.sendMessage(text);
        }
    }
}
