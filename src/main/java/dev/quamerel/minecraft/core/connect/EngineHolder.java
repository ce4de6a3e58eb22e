package dev.quamerel.minecraft.core.connect;

import dev.quamerel.minecraft.core.api.ServerInfo;
import dev.quamerel.minecraft.core.delivery.DeliveryEngine;

import java.util.Optional;

/**
 * Swap point for the current delivery engine and its bound {@code ServerInfo}.
 *
 * <p>Both references are volatile; {@link #swap} and {@link #swapInfoIf} are synchronized so a
 * generation change and a conditional info update cannot interleave.</p>
 */
public final class EngineHolder {

    private volatile DeliveryEngine engine;
    private volatile ServerInfo info;

    /** Current engine, or empty when none is running. */
    public Optional<DeliveryEngine> engine() {
        return Optional.ofNullable(engine);
    }

    /** Current bound connection, or empty when unbound. */
    public Optional<ServerInfo> info() {
        return Optional.ofNullable(info);
    }

    /**
     * Swap the generation: publish the new engine and info, stop the old engine, then start the new
     * one (if any).
     */
    public synchronized void swap(DeliveryEngine next, ServerInfo nextInfo) {

        DeliveryEngine old = this.engine;
        // Publish the new references before stopping the old engine, so a reader past this point
        // gets the new engine even while the old one is still stopping.
        this.engine = next;
        this.info = nextInfo;
        if (old != null) {
            // Passing the live engine again as next stops it and then starts it.
            old.stop();
        }
        // Null = no new generation to start.
        if (next != null) {
            next.start();
        }
    }

    /** Publish the info without touching the engine. */
    public void swapInfo(ServerInfo nextInfo) {
        // Unlike swapInfoIf, this does not check which engine is live.
        this.info = nextInfo;
    }

    /**
     * Publish {@code nextInfo} <b>only if</b> {@code bootEngine} is still the live engine; check and
     * publish happen in one synchronized step so a concurrent swap cannot slip in between.
     */
    public synchronized void swapInfoIf(DeliveryEngine bootEngine, ServerInfo nextInfo) {

        // Identity comparison: an equal but different engine instance does not match.
        if (this.engine == bootEngine) {
            this.info = nextInfo;
        }
    }

    /** Stop the live generation and drop the bound info. */
    public void stop() {
        // Stops the old engine and starts nothing; info() and engine() then read empty.
        swap(null, null);
    }
}
