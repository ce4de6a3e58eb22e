/*
 * Routes Bukkit player events into the Pix purchase flow. On join, the delivery engine is notified
 * on the global scheduler, and 40 ticks later the player's own scheduler sweeps maps, restores
 * bossbars and announces that player's pending purchases. On respawn, the latest pending
 * purchase's map is replaced. Pix maps are kept from leaving the player through death drops or
 * throwing, and damage from fireworks that PixHud marked is cancelled.
 */
package dev.quamerel.minecraft.paper.listener;

import dev.quamerel.minecraft.core.catalog.Product;
import dev.quamerel.minecraft.core.connect.EngineHolder;
import dev.quamerel.minecraft.core.delivery.DeliveryEngine;
import dev.quamerel.minecraft.core.purchase.Purchase;
import dev.quamerel.minecraft.core.purchase.PurchaseStore;
import dev.quamerel.minecraft.paper.PaperScheduler;
import dev.quamerel.minecraft.paper.hud.PaperPurchaseView;
import dev.quamerel.minecraft.paper.hud.PixHud;
import dev.quamerel.minecraft.paper.map.MapGuard;
import dev.quamerel.minecraft.paper.map.QrMaps;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/** Player-side event glue for the Pix flow. */
public final class PlayerListener implements Listener {

  private final Plugin plugin;
  /**
   * The engine may be absent, so every use goes through its Optional and the events still run
   * without one.
   */
  private final EngineHolder holder;
  private final PurchaseStore store;
  private final QrMaps maps;
  private final PixHud hud;
  private final PaperPurchaseView view;
  private final MapGuard guard;

  public PlayerListener(
      Plugin plugin,
      EngineHolder holder,
      PurchaseStore store,
      QrMaps maps,
      PixHud hud,
      PaperPurchaseView view,
      MapGuard guard) {
    this.plugin = plugin;
    this.holder = holder;
    this.store = store;
    this.maps = maps;
    this.hud = hud;
    this.view = view;
    this.guard = guard;
  }

  @EventHandler
  public void onJoin(PlayerJoinEvent event) {
    Player joined = event.getPlayer();
    // Tell the engine on the global scheduler.
    PaperScheduler.global(
        plugin,
        () -> {
          // The global task runs later than the event, so a player who already quit is skipped.
          if (joined.isOnline()) {
            holder.engine().ifPresent(DeliveryEngine::playerJoined);
          }
        });
    // Maps and bars are restored two seconds after join.
    PaperScheduler.onEntity(
        plugin,
        joined,
        40L,
        () -> {
          // 40 ticks is two seconds at the normal 20 ticks per second; the player may have quit in
          // that gap.
          if (!joined.isOnline()) {
            return;
          }
          guard.sweep(joined);
          view.showBars(joined);
          // Announce this player's pending purchases.
          holder.engine().ifPresent(e -> e.announcePending(joined.getUniqueId(), joined.getName()));
        });
  }

  /** Pix maps never drop on death. */
  @EventHandler
  public void onDeath(PlayerDeathEvent event) {
    // Removing the map from the drop list keeps it out of the world; onRespawn then hands the
    // player a new map.
    event.getDrops().removeIf(maps::isPixMap);
  }

  /**
   * After respawn, removes the old map of the latest pending purchase and
   * hands out a fresh one.
   */
  @EventHandler
  public void onRespawn(PlayerRespawnEvent event) {
    Player player = event.getPlayer();
    // A one-tick delay on the player's entity scheduler runs this after the respawn has finished,
    // not inside the event.
    PaperScheduler.onEntity(
        plugin,
        player,
        1L,
        () ->
            store
                .latestPendingOf(player.getUniqueId())
                .ifPresent(
                    p -> {
                      // The old map for this charge is removed first, so the player is left with
                      // only the freshly given one.
                      maps.removeFrom(player, p.chargeId);
                      // With no engine, Product.fallback builds the product from the purchase's
                      // sku and amount so a map can still be given.
                      view.giveMap(
                          player,
                          p,
                          holder
                              .engine()
                              .map(e -> e.productFor(p))
                              .orElseGet(() -> Product.fallback(p.sku, p.amount)));
                    }));
  }

  @EventHandler
  public void onDrop(PlayerDropItemEvent event) {
    ItemStack dropped = event.getItemDrop().getItemStack();
    if (maps.isPixMap(dropped)) {
      // Cancelling the drop leaves the map in the player's inventory.
      event.setCancelled(true);
      hud.dropBlocked(event.getPlayer());
      event.getPlayer()
          .sendMessage(
              Component.text(
                  "O mapa do Pix não pode ser descartado. Ele some sozinho após o pagamento.",
                  NamedTextColor.GRAY));
    }
  }

  /** Damage from fireworks carrying our marker key is cancelled. */
  @EventHandler
  public void onFireworkDamage(EntityDamageByEntityEvent event) {
    // Only fireworks that PixHud.celebrate tagged with this key are matched, so damage from any
    // other firework is untouched.
    if (event.getDamager() instanceof Firework fw
        && fw.getPersistentDataContainer().has(hud.fireworkKey(), PersistentDataType.BYTE)) {
      event.setCancelled(true);
    }
  }

}
