/*
 * Immutable value holding one online player's UUID, name and number of free inventory slots.
 * equals and hashCode cover all three fields, so the same player seen with a different slot count
 * is a different value.
 */
package dev.quamerel.minecraft.core.api;

import java.util.Objects;
import java.util.UUID;

/** Um jogador online, com a quantidade de slots livres no inventário. */
public final class OnlinePlayer {

  private final UUID uuid;
  private final String name;
  /**
   * Kept exactly as passed, with no check for a negative count.
   */
  private final int freeSlots;

  public OnlinePlayer(UUID uuid, String name, int freeSlots) {
    this.uuid = uuid;
    this.name = name;
    this.freeSlots = freeSlots;
  }

  /** UUID do jogador. */
  public UUID uuid() {
    return uuid;
  }

  /** Nome do jogador. */
  public String name() {
    return name;
  }

  /** Slots livres do inventário. */
  public int freeSlots() {
    return freeSlots;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof OnlinePlayer)) return false;
    OnlinePlayer that = (OnlinePlayer) other;
    return Objects.equals(this.uuid, that.uuid)
        && Objects.equals(this.name, that.name)
        && this.freeSlots == that.freeSlots;
  }

  @Override
  public int hashCode() {
    return Objects.hash(uuid, name, freeSlots);
  }

  @Override
  public String toString() {
    return "OnlinePlayer["
        + "uuid="
        + uuid
        + ", "
        + "name="
        + name
        + ", "
        + "freeSlots="
        + freeSlots
        + "]";
  }
}
