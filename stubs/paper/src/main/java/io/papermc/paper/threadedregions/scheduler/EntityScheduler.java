// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.EntityScheduler (ticks).
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

public interface EntityScheduler {

    /** Null when the entity is already gone; {@code retired} runs instead of a task whose entity left. */
    @Nullable
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, @Nullable Runnable retired);

    @Nullable
    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, @Nullable Runnable retired, long delayTicks);
}
