package dev.quamerel.minecraft.core.platform;

import dev.quamerel.minecraft.core.api.OnlinePlayer;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/** What each platform knows about one of its own players. */
public interface Players {
    /** Whether the player is on this server right now. */
    boolean isOnline(UUID player);

    /** The player's name, if known. */
    Optional<String> name(UUID player);

    /** The {@code UUID} of the online player with this name, if there is one. */
    default Optional<UUID> onlineByName(final String name) {
        // By default no one is found by name.
        return Optional.empty();
    }

    /** How many free inventory slots the player has. */
    default int freeSlots(UUID player) {
        // A platform that can't count slots never reports a lack of space, so the "Libere ...
        // espaços" hint never shows.
        return Integer.MAX_VALUE;
    }

    /** The players online. */
    default List<OnlinePlayer> online() {
        return Collections.emptyList();
    }

    /** A chat message to the player. A no-op by default. */
    default void message(UUID player, String text) {
    }
}
