package dev.quamerel.minecraft.core.platform;

import java.time.Duration;

/** Runs tasks the way each platform does, once or repeatedly, on or off the main thread. */
public interface Scheduler {
    void sync(Runnable task);

    void async(Runnable task);

    /**
     * The returned Task is the only way to stop the repetition.
     */
    Task repeatSync(Runnable task, Duration period);

    Task repeatAsync(Runnable task, Duration period);

    interface Task {
        void cancel();
    }
}
