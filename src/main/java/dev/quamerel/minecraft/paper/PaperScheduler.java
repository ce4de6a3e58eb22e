package dev.quamerel.minecraft.paper;

import dev.quamerel.minecraft.core.platform.Scheduler;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Maps the core Scheduler onto Paper's global-region and async schedulers. Repeating tasks wait
 * one full period before their first run.
 */
public final class PaperScheduler implements Scheduler {

  private final Plugin plugin;

  public PaperScheduler(Plugin plugin) {
    this.plugin = plugin;
  }

  @Override
  public void sync(Runnable task) {
    // Already on the global tick thread: run inline instead of queueing.
    if (Bukkit.isGlobalTickThread()) {
      task.run();
    } else {
      Bukkit.getGlobalRegionScheduler().execute(plugin, task);
    }
  }

  @Override
  public void async(Runnable task) {
    Bukkit.getAsyncScheduler().runNow(plugin, t -> task.run());
  }

  @Override
  public Scheduler.Task repeatSync(Runnable task, Duration every) {
    // Periods are rounded down to whole ticks, so the first run comes one period after scheduling.
    ScheduledTask t =
        Bukkit.getGlobalRegionScheduler()
            .runAtFixedRate(plugin, x -> task.run(), ticks(every), ticks(every));
    // The returned handle cancels the underlying ScheduledTask.
    return t::cancel;
  }

  @Override
  public Scheduler.Task repeatAsync(Runnable task, Duration every) {
    // Uses milliseconds directly, with no tick rounding.
    ScheduledTask t =
        Bukkit.getAsyncScheduler()
            .runAtFixedRate(
                plugin, x -> task.run(), every.toMillis(), every.toMillis(),
                TimeUnit.MILLISECONDS);
    return t::cancel;
  }

  /** Runs {@code task} on {@code entity}'s region, optionally delayed; skipped if the entity is retired. */
  public static void onEntity(Plugin plugin, Entity entity, long delayTicks, Runnable task) {
    // runDelayed takes a delay of at least one tick, so zero or negative delays go through run
    // instead.
    if (delayTicks <= 0) {
      entity.getScheduler().run(plugin, t -> task.run(), null);
    } else {
      entity.getScheduler().runDelayed(plugin, t -> task.run(), null, delayTicks);
    }
  }

  /** Global-region execution. */
  public static void global(Plugin plugin, Runnable task) {
    // Unlike sync(), this always queues, even when already on the global tick thread.
    Bukkit.getGlobalRegionScheduler().execute(plugin, task);
  }

  /** Repeating global-region tick task whose initial delay equals its period. */
  public static void globalTimer(Plugin plugin, Runnable task, long everyTicks) {
    Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, x -> task.run(), everyTicks, everyTicks);
  }

  /** Runs off the main thread on the async scheduler. */
  public static void async(Plugin plugin, Runnable task) {
    Bukkit.getAsyncScheduler().runNow(plugin, t -> task.run());
  }

  private static long ticks(Duration d) {
    // A tick is 50 ms. For example, 1000 ms gives 20 ticks and 120 ms gives 2. Anything under 50
    // ms is clamped to 1, so the period is never zero.
    return Math.max(1, d.toMillis() / 50);
  }
}
