/*
 * Bundles delivery cadence (command, order and heartbeat intervals plus a command wait in seconds)
 * with an agent version and a map of extra details, each read back through an accessor. All fields
 * are final and set once by the constructor without validation or copying. equals and hashCode
 * cover all six fields, comparing the int wait directly and the rest with Objects.equals, so two
 * configs built from equal values are equal.
 */
package dev.quamerel.minecraft.core.delivery;

import java.time.Duration;
import java.util.Map;
import java.util.Objects;

/** Cadência de entrega e detalhes do agente. */
public final class DeliveryConfig {
    private final Duration commandInterval;
    /**
     * Plain seconds as an int, unlike the three Duration fields; zero or negative values are
     * accepted as given.
     */
    private final int commandWaitSeconds;
    private final Duration orderInterval;
    private final Duration heartbeatInterval;
    private final String agentVersion;
    /**
     * Stored by reference with no copy, so the caller's later changes to the map show through
     * details() and change equals and hashCode.
     */
    private final Map<String, Object> details;

    public DeliveryConfig(Duration commandInterval,
                          int commandWaitSeconds,
                          Duration orderInterval,
                          Duration heartbeatInterval,
                          String agentVersion,
                          Map<String, Object> details) {
        this.commandInterval = commandInterval;
        this.commandWaitSeconds = commandWaitSeconds;
        this.orderInterval = orderInterval;
        this.heartbeatInterval = heartbeatInterval;
        this.agentVersion = agentVersion;
        this.details = details;
    }

    public Duration commandInterval() {
        return commandInterval;
    }

    public int commandWaitSeconds() {
        return commandWaitSeconds;
    }

    public Duration orderInterval() {
        return orderInterval;
    }

    public Duration heartbeatInterval() {
        return heartbeatInterval;
    }

    public String agentVersion() {
        return agentVersion;
    }

    public Map<String, Object> details() {
        return details;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DeliveryConfig)) return false;
        DeliveryConfig that = (DeliveryConfig) other;
        return Objects.equals(commandInterval, that.commandInterval)
                && commandWaitSeconds == that.commandWaitSeconds
                && Objects.equals(orderInterval, that.orderInterval)
                && Objects.equals(heartbeatInterval, that.heartbeatInterval)
                && Objects.equals(agentVersion, that.agentVersion)
                && Objects.equals(details, that.details);
    }

    @Override
    public int hashCode() {
        // Boxes commandWaitSeconds into an Integer for Objects.hash, so equal ints give equal
        // hashes as equals requires.
        return Objects.hash(commandInterval, commandWaitSeconds, orderInterval, heartbeatInterval, agentVersion,
                details);
    }

    @Override
    public String toString() {
        return "DeliveryConfig[commandInterval=" + commandInterval
                + ", commandWaitSeconds=" + commandWaitSeconds
                + ", orderInterval=" + orderInterval
                + ", heartbeatInterval=" + heartbeatInterval
                + ", agentVersion=" + agentVersion
                + ", details=" + details + "]";
    }
}
