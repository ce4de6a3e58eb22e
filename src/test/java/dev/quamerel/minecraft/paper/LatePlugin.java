/*
 * Gives the queued-command test two replies that a capture running only while the executor runs
 * would miss: a message sent from another thread after the executor has returned, and an exception
 * thrown after a message.
 */
package dev.quamerel.minecraft.paper;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A test-only plug-in whose command {@code atrasado} answers later, from its async task, and whose
 * {@code quebrado} answers and then throws.
 */
public final class LatePlugin extends JavaPlugin {

  @Override
  public void onEnable() {
    getCommand("atrasado").setExecutor((sender, command, label, args) -> {
      // The executor returns true at once; the reply is sent about 200 ms later from an async
      // scheduler thread.
      Bukkit.getAsyncScheduler().runNow(this, t -> {
        try {
          Thread.sleep(200);
        } catch (InterruptedException e) {
          // If the sleep is interrupted, no reply is ever sent.
          return;
        }
        sender.sendMessage("§cSem estoque de " + String.join(" ", args) + ".");
      });
      return true;
    });
    getCommand("quebrado").setExecutor((sender, command, label, args) -> {
      sender.sendMessage("Abrindo o baú de " + String.join(" ", args) + "...");
      // The sender has already been told the opening line when this exception leaves the executor.
      throw new IllegalStateException("Baú trancado");
    });
  }
}
