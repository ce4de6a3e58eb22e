package dev.quamerel.minecraft.paper.listener;

import dev.quamerel.minecraft.core.connect.PairingFlow;
import dev.quamerel.minecraft.paper.PaperScheduler;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;

/**
 * Small operator message on join. Fires 2s after join and shows the hint
 * from {@link PairingFlow#chatHint()}, if there is one.
 */
public final class PairingHint implements Listener {

  private final Plugin plugin;
  private final PairingFlow pairing;

  public PairingHint(Plugin plugin, PairingFlow pairing) {
    this.plugin = plugin;
    this.pairing = pairing;
  }

  @EventHandler
  public void onJoin(PlayerJoinEvent event) {
    Player player = event.getPlayer();
    // Non-operators get nothing scheduled. The 40-tick delay below is the 2 s join delay at 20
    // ticks per second.
    if (!player.isOp()) {
      return;
    }
    // Checks again at fire time: the player may have left or lost op.
    PaperScheduler.onEntity(
        plugin,
        player,
        40L,
        () -> {
          if (player.isOnline() && player.isOp()) {
            // If chatHint is empty, nothing is sent.
            pairing.chatHint().ifPresent(player::sendMessage);
          }
        });
  }
}
