package dev.quamerel.minecraft.core.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Collects a command's console lines and settles once the output has gone quiet
 * after the last line, or a hard time limit has passed. One shared timer serves all
 * collectors.
 */
public final class ReplyCollector {
    /** Wait before giving up on finding out whether there was an answer. */
    static final long SILENT_MS = 1000;
    /** Quiet after the last line: short enough not to stall on a multi-line answer. */
    static final long QUIET_MS = 300;
    /** Hard limit on the whole wait. */
    static final long MAX_MS = 4000;

    /**
     * One daemon thread runs the checks of every collector one after another, and it never keeps
     * the JVM alive.
     */
    private static final ScheduledExecutorService TIMER = Executors
            .newSingleThreadScheduledExecutor(r -> {
                final Thread t = new Thread(r, "Quamerel-respostas");
                t.setDaemon(true);
                return t;
            });

    private final List<String> lines = new CopyOnWriteArrayList<>();
    private final CompletableFuture<List<String>> settled = new CompletableFuture<>();
    private volatile long lastAt;
    private volatile long startedAt;
    private volatile ScheduledFuture<?> tick;

    /** Adds a reply line; ignored once settled or after 50 lines. */
    public void add(String line) {
        // At most 50 lines are kept. Lines that arrive after settling don't change the result.
        if (line != null && !settled.isDone() && lines.size() < 50) {
            lines.add(line);
            lastAt = System.currentTimeMillis();
        }
    }

    /** What has been written up to this moment. */
    public List<String> now() {
        return new ArrayList<>(lines);
    }

    /** The lines once the output has gone quiet; never throws and never hangs. */
    public CompletableFuture<List<String>> settled() {
        // Only the first call starts the timer; later calls return the same future.
        if (tick == null) {
            startedAt = System.currentTimeMillis();
            try {
                tick = TIMER.scheduleWithFixedDelay(this::check, 50, 50, TimeUnit.MILLISECONDS);
            } catch (final RuntimeException e) {
                // If the timer refuses the task, settles at once with what has arrived, so the
                // future never hangs.
                settled.complete(now());
            }
        }
        return settled;
    }

    private void check() {
        final long now = System.currentTimeMillis();
        final long last = lastAt;
        // Example: with no lines it settles at 1000 ms; with one line at 200 ms, about 500 ms.
        // Lines written before settled() count as arriving at startedAt. A steady stream stops at
        // the 4000 ms limit.
        final boolean done = last == 0
                ? now - startedAt >= SILENT_MS
                : now - Math.max(last, startedAt) >= QUIET_MS;
        if (done || now - startedAt >= MAX_MS) {
            if (tick != null) {
                // Stops the 50 ms check from running again after settling.
                tick.cancel(false);
            }
            settled.complete(now());
        }
    }
}
