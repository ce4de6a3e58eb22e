// Stand-in for the server's schedulers: Bukkit's, Paper's global region, entity and async schedulers.
package dev.quamerel.minecraft.stubs.paper;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * One main thread ("Server thread") ticks 20 times a second and runs console lines between ticks;
 * sync, global region and entity tasks run on it. Async work runs on worker threads named
 * {@code Async Scheduler Thread - <plugin> - <n>}.
 */
final class Ticks implements BukkitScheduler, GlobalRegionScheduler, AsyncScheduler {

    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger workerIds = new AtomicInteger();
    private final PriorityQueue<Task> queue =
            new PriorityQueue<>(Comparator.<Task>comparingLong(t -> t.next).thenComparingInt(t -> t.id));
    private final Set<Task> live = ConcurrentHashMap.newKeySet();
    private final Runnable onTick;
    final Thread main;
    final ScheduledExecutorService mainLoop;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemon("Async Timer"));
    final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Async Scheduler Thread - " + workerIds.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private long tick;

    Ticks(Runnable onTick) {
        this.onTick = onTick;
        mainLoop = Executors.newSingleThreadScheduledExecutor(daemon("Server thread"));
        try {
            main = mainLoop.submit(Thread::currentThread).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        mainLoop.scheduleAtFixedRate(this::tick, 50, 50, TimeUnit.MILLISECONDS);
    }

    private static ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    private void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (queue) {
            tick++;
            while (!queue.isEmpty() && queue.peek().next <= tick) due.add(queue.poll());
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.gone != null && t.gone.getAsBoolean()) {
                live.remove(t);
                if (t.retired != null) t.run(x -> t.retired.run());
                continue;
            }
            if (t.async) {
                if (t.running.compareAndSet(false, true)) workers.execute(() -> t.runAsync());
            } else {
                t.run(t.body);
            }
            if (t.period > 0 && !t.cancelled) {
                t.next = tick + t.period;
                synchronized (queue) {
                    queue.add(t);
                }
            } else {
                live.remove(t);
            }
        }
        try {
            onTick.run();
        } catch (RuntimeException e) {
            StandInServer.log().log(Level.SEVERE, "Error while ticking", e);
        }
    }

    /**
     * This stub accepts a task for a plug-in that is not enabled and then skips its body each time
     * Task.run finds the plug-in disabled; Bukkit's scheduler instead refuses to schedule for a
     * disabled plug-in and throws an IllegalPluginAccessException.
     */
    Task ticks(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period, boolean async,
               BooleanSupplier gone, Runnable retired) {
        Task t = new Task(plugin, body, async, period, gone, retired);
        synchronized (queue) {
            t.next = tick + Math.max(1, delay);
            queue.add(t);
        }
        live.add(t);
        return t;
    }

    void cancelAll(Plugin plugin) {
        for (Task t : live) {
            if (t.plugin == plugin) t.cancel();
        }
    }

    void shutdown() throws InterruptedException {
        mainLoop.shutdown();
        timer.shutdownNow();
        workers.shutdown();
        if (!workers.awaitTermination(5, TimeUnit.SECONDS)) workers.shutdownNow();
    }

    // ---- Bukkit

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return bukkit(ticks(plugin, t -> task.run(), 1, 0, false, null, null));
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return bukkit(ticks(plugin, t -> task.run(), delay, 0, false, null, null));
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return bukkit(ticks(plugin, t -> task.run(), delay, Math.max(1, period), false, null, null));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return bukkit(ticks(plugin, t -> task.run(), 1, 0, true, null, null));
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return bukkit(ticks(plugin, t -> task.run(), delay, Math.max(1, period), true, null, null));
    }

    // ---- Paper: global region (the main thread here), async by wall-clock time

    @Override
    public void execute(Plugin plugin, Runnable run) {
        ticks(plugin, t -> run.run(), 1, 0, false, null, null);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks,
                                       long periodTicks) {
        return ticks(plugin, task, initialDelayTicks, Math.max(1, periodTicks), false, null, null);
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        Task t = new Task(plugin, task, true, 0, null, null);
        live.add(t);
        t.running.set(true);
        workers.execute(t::runAsync);
        return t;
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period,
                                       TimeUnit unit) {
        Task t = new Task(plugin, task, true, 1, null, null);
        live.add(t);
        t.timed = timer.scheduleAtFixedRate(() -> {
            if (!t.cancelled && t.running.compareAndSet(false, true)) workers.execute(t::runAsync);
        }, initialDelay, period, unit);
        return t;
    }

    /** The scheduler of one entity: its tasks run on the main thread, or {@code retired} once it is gone. */
    EntityScheduler entity(BooleanSupplier gone) {
        return new EntityScheduler() {
            @Override
            public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
                return runDelayed(plugin, task, retired, 1);
            }

            @Override
            public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delay) {
                return gone.getAsBoolean() ? null : ticks(plugin, task, delay, 0, false, gone, retired);
            }
        };
    }

    private static BukkitTask bukkit(Task t) {
        return new BukkitTask() {
            @Override
            public void cancel() {
                t.cancel();
            }
        };
    }

    final class Task implements ScheduledTask {
        final int id = ids.incrementAndGet();
        final Plugin plugin;
        final Consumer<ScheduledTask> body;
        final boolean async;
        final long period;
        final BooleanSupplier gone;
        final Runnable retired;
        final AtomicBoolean running = new AtomicBoolean();
        volatile boolean cancelled;
        volatile ScheduledFuture<?> timed;
        long next;

        Task(Plugin plugin, Consumer<ScheduledTask> body, boolean async, long period, BooleanSupplier gone,
             Runnable retired) {
            this.plugin = plugin;
            this.body = body;
            this.async = async;
            this.period = period;
            this.gone = gone;
            this.retired = retired;
        }

        void run(Consumer<ScheduledTask> what) {
            if (!plugin.isEnabled()) return;
            try {
                what.accept(this);
            } catch (Throwable e) {
                StandInServer.log().log(Level.WARNING,
                        "Task #" + id + " for " + plugin.getDescription().getFullName() + " generated an exception", e);
            }
        }

        void runAsync() {
            Thread.currentThread().setName("Async Scheduler Thread - " + plugin.getName() + " - " + id);
            try {
                if (!cancelled) run(body);
            } finally {
                running.set(false);
                if (period == 0) live.remove(this);
            }
        }

        @Override
        public CancelledState cancel() {
            if (cancelled) return CancelledState.CANCELLED_ALREADY;
            cancelled = true;
            live.remove(this);
            if (timed != null) timed.cancel(false);
            return CancelledState.CANCELLED_BY_CALLER;
        }
    }
}
