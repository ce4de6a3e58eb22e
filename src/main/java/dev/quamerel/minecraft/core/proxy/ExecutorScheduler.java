/*
 * Runs plugin tasks on plain JDK executors. One single-threaded "main" executor serializes sync
 * work and sync repeats, a two-thread scheduled pool only times repeating async jobs, and a cached
 * pool runs async bodies. The constructor records the main thread so sync() can run inline when
 * already on it.
 */
package dev.quamerel.minecraft.core.proxy;

import dev.quamerel.minecraft.core.platform.Scheduler;

import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/** {@link Scheduler} no JDK para as harnesses de proxy (sem Paper/Bukkit). */
public final class ExecutorScheduler implements Scheduler {

  /**
   * A single thread runs sync tasks one at a time in submission order, so the state they touch is
   * never accessed by two sync tasks at once.
   */
  private final ScheduledExecutorService main =
      Executors.newSingleThreadScheduledExecutor(named("Quamerel-fila", true));

  private final ScheduledExecutorService timers = Executors.newScheduledThreadPool(2, named("Quamerel-timer", true));

  private final ExecutorService pool = Executors.newCachedThreadPool(named("Quamerel-async", true));

  /**
   * This is volatile because it is written on the main thread and read from any caller. It stays
   * null until the constructor's task runs, so early sync calls simply queue.
   */
  private volatile Thread mainThread;

  public ExecutorScheduler() {
    main.execute(() -> mainThread = Thread.currentThread());
  }

  @Override
  public void sync(Runnable task) {

    // Running inline avoids queueing behind itself, but the inline path has no guard, so the
    // task's exceptions reach the caller.
    if (Thread.currentThread() == mainThread) {
      task.run();
    } else {
      main.execute(guard(task));
    }
  }

  @Override
  public void async(Runnable task) {
    pool.execute(guard(task));
  }

  @Override
  public Task repeatSync(Runnable task, Duration every) {
    ScheduledFuture<?> f =
        main.scheduleWithFixedDelay(
            guard(task), every.toMillis(), every.toMillis(), TimeUnit.MILLISECONDS);
    // cancel(false) lets a run in progress finish and stops later runs.
    return () -> f.cancel(false);
  }

  @Override
  public Task repeatAsync(Runnable task, Duration every) {
    // The timer only hands the task to the pool and the delay counts from that handoff, so a run
    // longer than the interval can overlap the next.
    ScheduledFuture<?> f =
        timers.scheduleWithFixedDelay(
            () -> pool.execute(guard(task)),
            every.toMillis(),
            every.toMillis(),
            TimeUnit.MILLISECONDS);
    return () -> f.cancel(false);
  }

  /** Encerra os executores (em {@code disable}). Não interrompe tarefas em andamento. */
  public void shutdown() {
    // Timers stop first, so no new work reaches the pool while it drains.
    timers.shutdownNow();
    main.shutdown();
    pool.shutdown();
    try {
      // Waits at most about 5 s per executor, then returns without forcing.
      main.awaitTermination(5, TimeUnit.SECONDS);
      pool.awaitTermination(5, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private static Runnable guard(Runnable task) {
    return () -> {
      try {
        task.run();
      } catch (RuntimeException e) {
        // Only RuntimeException is caught. Catching it here keeps a failing repeated task
        // scheduled, because an escaped exception would cancel later runs.
        Logger.getLogger("Quamerel").warning("Tarefa falhou: " + e);
      }
    };
  }

  private static ThreadFactory named(String name, boolean daemon) {
    // Each factory has its own counter, giving thread names such as Quamerel-timer-1 and
    // Quamerel-timer-2.
    AtomicInteger n = new AtomicInteger();
    return r -> {
      Thread t = new Thread(r, name + "-" + n.incrementAndGet());
      t.setDaemon(daemon);
      return t;
    };
  }
}
