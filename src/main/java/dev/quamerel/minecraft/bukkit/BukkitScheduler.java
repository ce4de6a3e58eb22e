/*
 * Adapts the core Scheduler to Bukkit's scheduler, with every task owned by the given plugin.
 * Repeating tasks use the period as their initial delay too, and the returned Task is just the
 * Bukkit task's cancel.
 */
package dev.quamerel.minecraft.bukkit;

import dev.quamerel.minecraft.core.platform.Scheduler;

import java.time.Duration;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * O Scheduler do núcleo sobre o scheduler do Bukkit: tarefas sync na thread principal, async nas
 * threads do servidor. Tarefas repetidas esperam um período inteiro antes da primeira vez.
 */
final class BukkitScheduler implements Scheduler {

    private final Plugin plugin;

    BukkitScheduler(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void sync(Runnable task) {
        // Já na thread principal: roda aqui mesmo, sem esperar o próximo tick.
        if (Bukkit.isPrimaryThread()) {
            // Running inline means that, when called from the main thread, the task has finished
            // by the time sync returns; from other threads it only runs on a later tick.
            task.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    @Override
    public void async(Runnable task) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }

    @Override
    public Scheduler.Task repeatSync(Runnable task, Duration every) {
        BukkitTask t = Bukkit.getScheduler().runTaskTimer(plugin, task, ticks(every), ticks(every));
        // Passing the same tick count as both delay and period is what makes the first run wait a
        // full period.
        return t::cancel;
    }

    @Override
    public Scheduler.Task repeatAsync(Runnable task, Duration every) {
        BukkitTask t = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, ticks(every), ticks(every));
        return t::cancel;
    }

    /**
     * Converts with integer division: 1 s gives 20 ticks and 120 ms gives 2. Anything under 50 ms
     * rounds down to 0 and is raised to 1, so the timer never gets a zero period.
     */
    private static long ticks(Duration d) {
        // Um tick são 50 ms; nunca menos de 1.
        return Math.max(1, d.toMillis() / 50);
    }
}
