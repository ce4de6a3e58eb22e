/*
 * Answers player questions for the core from the proxy's live player list: whether a player is
 * online, name and UUID lookups, a snapshot of who is online, and chat delivery. Every method asks
 * the ProxyServer again and keeps no state, so results cover only players connected at the moment
 * of the call.
 */
package dev.quamerel.minecraft.bungee;

import dev.quamerel.minecraft.core.api.OnlinePlayer;
import dev.quamerel.minecraft.core.platform.Players;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

/** Os jogadores conectados ao proxy; o proxy não vê inventários, então os slots ficam no padrão. */
final class BungeePlayers implements Players {

  private final ProxyServer proxy;

  BungeePlayers(ProxyServer proxy) {
    this.proxy = proxy;
  }

  @Override
  public boolean isOnline(UUID player) {
    return proxy.getPlayer(player) != null;
  }

  @Override
  public Optional<String> name(UUID player) {
    // The proxy keeps no record of players who left, so only online players have a name.
    ProxiedPlayer online = proxy.getPlayer(player);
    return online == null ? Optional.empty() : Optional.of(online.getName());
  }

  @Override
  public Optional<UUID> onlineByName(String name) {
    ProxiedPlayer online = proxy.getPlayer(name);
    // An unknown or offline name gives an empty Optional, never null.
    return online == null ? Optional.empty() : Optional.of(online.getUniqueId());
  }

  @Override
  public List<OnlinePlayer> online() {
    // A new list on every call, so callers may keep or change it without touching the proxy.
    List<OnlinePlayer> all = new ArrayList<>();
    for (ProxiedPlayer p : proxy.getPlayers()) {
      all.add(new OnlinePlayer(p.getUniqueId(), p.getName(), freeSlots(p.getUniqueId())));
    }
    return all;
  }

  @Override
  public void message(UUID player, String text) {
    ProxiedPlayer online = proxy.getPlayer(player);
    // Offline players are skipped without error.
    if (online != null) {
      // Legacy § codes in the text are turned into components before sending.
      online.sendMessage(TextComponent.fromLegacyText(text));
    }
  }
}
