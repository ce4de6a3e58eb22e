package dev.quamerel.minecraft.paper.hud;

import dev.quamerel.minecraft.core.Money;
import dev.quamerel.minecraft.core.purchase.Purchase;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Player-facing Pix presentation: helping the player hold the map, the Pix
 * title sequence, the countdown in the bossbar, and the payment sounds and
 * visuals.
 *
 * <p>Depends on {@link Plugin} for the firework scheduling.
 */
public final class PixHud {

  /**
   * Shared by every title: 200 ms fade in, 3 s on screen, 600 ms fade out.
   */
  private static final Title.Times TIMES =
      Title.Times.times(Duration.ofMillis(200), Duration.ofSeconds(3), Duration.ofMillis(600));

  /** Bell sound in the last minute; discrete beats in the last 10 seconds. */
  private static final int BELL_AT_SECONDS = 60;

  /**
   * Beats play from 10 s down to 1 s, so the bell window is 11 to 60 s left and the two never
   * overlap.
   */
  private static final int TICK_FROM_SECONDS = 10;

  private final Plugin plugin;
  private final NamespacedKey fireworkKey;

  /** chargeId → bossbar (one per pending purchase; a player can have several). */
  private final Map<String, BossBar> bars = new ConcurrentHashMap<>();

  /** chargeIds that already rang the bell (once per charge). */
  private final Set<String> bellRung = ConcurrentHashMap.newKeySet();

  /** Last second we ticked for, so the beat plays only once per second. */
  private final Map<String, Long> lastTick = new ConcurrentHashMap<>();

  public PixHud(Plugin plugin) {
    this.plugin = plugin;
    this.fireworkKey = new NamespacedKey(plugin, "pix-firework");
  }

  // ------------------------------------------------------------------ map

  /**
   * Hold the map in the main hand. If something was already in it, the map
   * takes the slot and the old item goes back to the inventory (or drops at
   * the feet if it doesn't fit).
   */
  public void holdMap(Player player, ItemStack map) {
    PlayerInventory inv = player.getInventory();
    ItemStack current = inv.getItemInMainHand();
    inv.setItemInMainHand(map);
    if (current.getType() != Material.AIR) {
      // Runs after the map takes the main hand, so addItem cannot put the old item back into that
      // slot. Whatever addItem returns did not fit and is dropped, so the item is never lost.
      inv.addItem(current).values().forEach(left -> player.getWorld().dropItem(player.getLocation(), left));
    }
    // Holding in the main hand with the off-hand occupied hides the QR —
    // the player needs to know how it must be held.
    if (inv.getItemInOffHand().getType() != Material.AIR) {
      player.sendMessage(
          Component.text("Dica: esvazie a mão secundária para ver o QR em tamanho grande.",
              NamedTextColor.GRAY));
    }
  }

  // ------------------------------------------------------------ lifecycle

  /** Title sequence + sounds + bossbar. */
  public void pixCreated(Player player, Purchase p) {
    player.showTitle(
        Title.title(
            Component.text("Pergaminho de Pix", NamedTextColor.GREEN, TextDecoration.BOLD),
            Component.text("Escaneie o QR no mapa", NamedTextColor.YELLOW),
            TIMES));
    player.playSound(sound("ui.cartography_table.take_result", 1.0f));
    player.playSound(sound("item.book.page_turn", 1.0f));
    showBar(player, p);
  }

  /** Paid: title + fanfare + particles + firework. */
  public void paid(Player player, Purchase p, String productName) {
    // Clears the bar and the per-charge sound state first, so a later tick cannot ring or beat for
    // a paid charge.
    forget(player, p.chargeId);
    player.showTitle(
        Title.title(
            Component.text("Pagamento confirmado!", NamedTextColor.GREEN, TextDecoration.BOLD),
            Component.text(productName + " entregue", NamedTextColor.WHITE),
            TIMES));
    player.playSound(sound("ui.toast.challenge_complete", 1.0f));
    player.playSound(sound("entity.villager.yes", 1.0f));

    var at = player.getLocation().add(0, 1, 0);
    player.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, at, 40, 0.7, 0.9, 0.7);
    celebrate(player);
  }

  /** Expired: shows the error + hint on how to buy again. */
  public void expired(Player player, Purchase p) {
    forget(player, p.chargeId);
    player.showTitle(
        Title.title(
            Component.text("Pix expirado", NamedTextColor.RED, TextDecoration.BOLD),
            Component.text("Use /comprar " + p.sku + " para gerar outro", NamedTextColor.GRAY),
            TIMES));
    player.playSound(sound("block.beacon.deactivate", 1.0f));
    player.playSound(sound("entity.villager.no", 1.0f));
  }

  /** Refusal sound when the map drop is cancelled. */
  public void dropBlocked(Player player) {
    player.playSound(sound("entity.villager.no", 1.0f));
  }

  // ------------------------------------------------------------- bossbar

  /** Shows (or revives) the bossbar above the player's HUD. */
  public void showBar(Player player, Purchase p) {
    // One bar per chargeId: a repeat call, such as after a rejoin, reuses the existing bar instead
    // of stacking a second one.
    var bar =
        bars.computeIfAbsent(
            p.chargeId,
            id -> BossBar.bossBar(Component.empty(), 1f, BossBar.Color.GREEN, BossBar.Overlay.NOTCHED_10));
    // Filled in before showing, so the first frame already has the right name, colour and
    // progress.
    update(bar, p);
    player.showBossBar(bar);
  }

  public void hideBar(Player player, String chargeId) {
    var bar = bars.remove(chargeId);
    // The player may be null, for example when offline. The bar is still dropped from the map in
    // that case.
    if (bar != null && player != null) {
      player.hideBossBar(bar);
    }
  }

  /**
   * Clears every per-charge entry. Without this, bellRung and lastTick would grow with each
   * finished charge.
   */
  private void forget(Player player, String chargeId) {
    hideBar(player, chargeId);
    bellRung.remove(chargeId);
    lastTick.remove(chargeId);
  }

  // -------------------------------------------------------------- scheduler

  /** Periodic update of bossbar name/progress + urgency sounds. */
  public void tick(Iterable<Purchase> pending, Function<UUID, Player> online) {
    for (Purchase p : pending) {
      // Only charges that already have a bar are updated. This loop never creates bars.
      var bar = bars.get(p.chargeId);
      if (bar == null) {
        continue; // no bar shown for this charge
      }
      // Updated even when the player is offline, so the bar is current if they come back.
      update(bar, p);
      var player = online.apply(p.playerId);
      if (player == null) {
        continue;
      }
      long left = secondsLeft(p);
      // Set.add returns false on the second call, so the bell rings at most once per charge.
      if (left > TICK_FROM_SECONDS && left <= BELL_AT_SECONDS && bellRung.add(p.chargeId)) {
        player.playSound(sound("block.bell.use", 1.0f));
      }
      if (left > 0 && left <= TICK_FROM_SECONDS) {
        // put returns the old value, so a beat plays only when the second changes, even if this
        // runs several times a second. Pitch rises by 0.12 per second: 10 s left gives 0.8, 1 s
        // gives 1.88.
        Long prev = lastTick.put(p.chargeId, left);
        if (!Long.valueOf(left).equals(prev)) {
          player.playSound(sound("block.note_block.hat", 0.8f + (TICK_FROM_SECONDS - left) * 0.12f));
        }
      }
    }
  }

  // ----------------------------------------------------------- celebration

  /** Marker key on our fireworks so their damage can be cancelled. */
  public NamespacedKey fireworkKey() {
    return fireworkKey;
  }

  /** Spawns a power-0 firework above the player and detonates it two ticks later. */
  private void celebrate(Player player) {
    // About a block above the player's head.
    var at = player.getLocation().add(0, 2.5, 0);
    Firework firework =
        player.getWorld().spawn(
            at,
            Firework.class,
            fw -> {
              FireworkMeta meta = fw.getFireworkMeta();
              meta.addEffect(
                  FireworkEffect.builder()
                      .with(FireworkEffect.Type.BALL_LARGE)
                      .withColor(Color.LIME, Color.GREEN)
                      .withFade(Color.YELLOW)
                      .withFlicker()
                      .build());
              // Power 0 keeps it low; the delayed detonate below makes it burst near the spawn
              // point.
              meta.setPower(0);
              fw.setFireworkMeta(meta);
              // The marker lets PlayerListener.onFireworkDamage cancel damage only from these
              // fireworks.
              fw.getPersistentDataContainer().set(fireworkKey, PersistentDataType.BYTE, (byte) 1);
            });
    // Runs on the firework's own scheduler two ticks after spawn. No callback is set for when the
    // entity goes away first.
    firework.getScheduler().runDelayed(plugin, t -> firework.detonate(), null, 2L);
  }

  // ------------------------------------------------------------- helpers

  private static long secondsLeft(Purchase p) {
    // Clamped to 0 once past expiresAt, so callers never see a negative count.
    return Math.max(0, Duration.between(Instant.now(), p.expiresAt).getSeconds());
  }

  private static void update(BossBar bar, Purchase p) {
    // Kept at least 1 to avoid dividing by zero when expiresAt is not after createdAt.
    long total = Math.max(1, Duration.between(p.createdAt, p.expiresAt).getSeconds());
    long left = secondsLeft(p);
    // Capped at 1 in case now is before createdAt. Example: total 600, left 150 gives 0.25, which
    // is yellow.
    float progress = Math.min(1f, (float) left / total);
    bar.progress(progress);
    // Expired but still pending: the bar stays up, red, while payment is confirmed.
    if (left == 0) {
      bar.color(BossBar.Color.RED);
      bar.name(Component.text("Pix vencido  ·  confirmando pagamento...", NamedTextColor.RED));
      return;
    }
    // Above 50% green, above 20% yellow, otherwise red.
    bar.color(progress > 0.5f ? BossBar.Color.GREEN : progress > 0.2f ? BossBar.Color.YELLOW : BossBar.Color.RED);
    // Example: 125 s left shows "02:05". Minutes are not capped, so 3600 s shows "60:00".
    bar.name(
        Component.text()
            .append(Component.text("◆ ", NamedTextColor.GREEN))
            .append(Component.text("Pix " + Money.format(p.amount), NamedTextColor.GOLD, TextDecoration.BOLD))
            .append(Component.text("  ·  expira em ", NamedTextColor.WHITE))
            .append(Component.text(String.format("%02d:%02d", left / 60, left % 60), NamedTextColor.YELLOW))
            .build());
  }

  private static Sound sound(String key, float pitch) {
    // Master source at full volume, so the player's per-category sliders other than master do not
    // mute it.
    return Sound.sound(Key.key(key), Sound.Source.MASTER, 1.0f, pitch);
  }
}
