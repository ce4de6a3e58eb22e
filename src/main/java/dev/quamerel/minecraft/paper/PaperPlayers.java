/*
 * Answers player queries through the Bukkit Server: online checks, names, free storage slots, the
 * online list and chat messages. Lookups go by UUID except onlineByName, which needs the exact
 * name of an online player. For a player who is not online, isOnline gives false, freeSlots gives
 * 0 and message does nothing, while name still tries the offline record.
 */
package dev.quamerel.minecraft.paper;

import dev.quamerel.minecraft.core.api.OnlinePlayer;
import dev.quamerel.minecraft.core.platform.Players;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class PaperPlayers implements Players {

  private final Server server;

  public PaperPlayers(Server server) {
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
    // An offline player's name can be null, and in that case the result is empty.
    return Optional.ofNullable(server.getOfflinePlayer(player).getName());
  }

  @Override
  public Optional<UUID> onlineByName(String name) {
    // Only an exact name match works, so a name that no online player holds gives empty.
    Player online = server.getPlayerExact(name);
    return online == null ? Optional.empty() : Optional.of(online.getUniqueId());
  }

  @Override
  public int freeSlots(UUID player) {
    Player online = server.getPlayer(player);
    if (online == null) {
      return 0;
    }
    // STORAGE, não CONTENTS: só os slots de armazenamento, sem os da armadura.
    int free = 0;
    for (ItemStack item : online.getInventory().getStorageContents()) {
      // Both null and air entries count as free, so a storage array with 5 nulls and 1 air entry
      // gives 6.
      if (item == null || item.getType().isAir()) {
        free++;
      }
    }
    return free;
  }

  @Override
  public List<OnlinePlayer> online() {
    List<OnlinePlayer> all = new ArrayList<>();
    for (Player p : server.getOnlinePlayers()) {
      // freeSlots looks each player up again by UUID.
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
