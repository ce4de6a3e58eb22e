/*
 * Listens for joins and, for operators only, schedules a task 40 ticks later that sends
 * PairingFlow's chat hint if there is one. Op status is tested twice: once so no task is scheduled
 * for other players, and again, together with presence, when the task runs.
 */
package dev.quamerel.minecraft.bukkit;

import dev.quamerel.minecraft.core.connect.PairingFlow;

import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;

/**
 * Aviso curto ao operador que entra: 2 s depois, a dica de {@link PairingFlow#chatHint()}, se
 * houver.
 */
final class PairingHint implements Listener {

    private final Plugin plugin;
    private final PairingFlow pairing;

    PairingHint(Plugin plugin, PairingFlow pairing) {
        this.plugin = plugin;
        this.pairing = pairing;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (!player.isOp()) {
            return;
        }
        // 40 ticks, 2 s; confere de novo na hora: o jogador pode ter saído ou perdido o op.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline() && player.isOp()) {
                // The hint is read when the task runs, not at join, so it reflects the pairing
                // state two seconds later.
                Optional<String> hint = pairing.chatHint();
                if (hint.isPresent()) player.sendMessage(hint.get());
            }
        }, 40L);
    }
}
