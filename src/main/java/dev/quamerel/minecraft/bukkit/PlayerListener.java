/*
 * Handles player lifecycle events so the Pix map stays with its owner and is never lost or
 * duplicated. On join it calls the delivery engine on the next tick, then after 40 ticks sweeps
 * leftover maps through MapGuard and announces pending charges again. On death it strips Pix maps
 * from the drops, and on respawn it hands back the map of the latest pending purchase. The engine
 * comes from EngineHolder and may be absent, so each step checks for it first.
 */
package dev.quamerel.minecraft.bukkit;

import dev.quamerel.minecraft.core.catalog.Product;
import dev.quamerel.minecraft.core.connect.EngineHolder;
import dev.quamerel.minecraft.core.delivery.DeliveryEngine;
import dev.quamerel.minecraft.core.purchase.Purchase;
import dev.quamerel.minecraft.core.purchase.PurchaseStore;

import java.util.Iterator;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Ciclo de vida do jogador + proteção contra descarte do mapa.
 */
final class PlayerListener implements Listener {

  private final Plugin plugin;
  private final EngineHolder holder;
  private final PurchaseStore store;
  private final QrMaps maps;
  private final LegacyView view;
  private final MapGuard guard;

  PlayerListener(
      Plugin plugin,
      EngineHolder holder,
      PurchaseStore store,
      QrMaps maps,
      LegacyView view,
      MapGuard guard) {
    this.plugin = plugin;
    this.holder = holder;
    this.store = store;
    this.maps = maps;
    this.view = view;
    this.guard = guard;
  }

  @EventHandler
  public void onJoin(PlayerJoinEvent event) {
    Player joined = event.getPlayer();
    // runTask defers to the next tick, so the lambda checks isOnline again because the player may
    // have left by then.
    Bukkit.getScheduler()
        .runTask(
            plugin,
            () -> {
              Optional<DeliveryEngine> e = holder.engine();
              if (joined.isOnline() && e.isPresent()) e.get().playerJoined();
            });
    // 40 ticks depois: limpa resíduos e reanuncia as pendências
    Bukkit.getScheduler()
        .runTaskLater(
            plugin,
            () -> {
              // The sweep runs before announcePending, so only maps of this player's own PENDING
              // charges remain when pending charges are announced.
              if (!joined.isOnline()) return;
              guard.sweep(joined);
              Optional<DeliveryEngine> e = holder.engine();
              if (e.isPresent()) e.get().announcePending(joined.getUniqueId(), joined.getName());
            },
            40L);
  }

  /** Remove o mapa das drops ao morrer; um mapa novo é entregue ao reaparecer. */
  @EventHandler
  public void onDeath(PlayerDeathEvent event) {
    // The iterator's remove is used because removing from the drops list inside a for-each loop
    // would throw ConcurrentModificationException.
    Iterator<ItemStack> it = event.getDrops().iterator();
    while (it.hasNext()) {
      if (maps.isPixMap(it.next())) it.remove();
    }
  }

  @EventHandler
  public void onRespawn(PlayerRespawnEvent event) {
    // no próximo tick
    Player player = event.getPlayer();
    Bukkit.getScheduler()
        .runTask(
            plugin,
            () -> {
              // Only the latest pending purchase gets a map, and removeFrom first clears any copy
              // of that charge still held, so respawning never duplicates it. Without an engine,
              // the product is built by Product.fallback from sku and amount.
              Optional<Purchase> open = store.latestPendingOf(player.getUniqueId());
              if (!open.isPresent()) return;
              Purchase p = open.get();
              maps.removeFrom(player, p.chargeId);
              Optional<DeliveryEngine> e = holder.engine();
              view.giveMap(
                  player,
                  p,
                  e.isPresent() ? e.get().productFor(p) : Product.fallback(p.sku, p.amount));
            });
  }

  /** Impede o descarte do mapa do Pix. */
  @EventHandler
  public void onDrop(PlayerDropItemEvent event) {
    // An item counts only when its map id resolves to a stored charge, and cancelling the drop
    // keeps the item with the player.
    if (!maps.isPixMap(event.getItemDrop().getItemStack())) return;
    event.setCancelled(true);
    LegacyView.sound(event.getPlayer(), "ENTITY_VILLAGER_NO", "VILLAGER_NO");
    event
        .getPlayer()
        .sendMessage(
            ChatColor.GRAY + "O mapa do Pix não pode ser descartado. Ele some sozinho após o pagamento.");
  }
}
