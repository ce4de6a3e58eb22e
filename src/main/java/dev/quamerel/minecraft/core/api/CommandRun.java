package dev.quamerel.minecraft.core.api;

import java.util.Objects;
import java.util.UUID;

/**
 * Immutable command-run received from pollCommands. Its id is what an AckResult answers.
 */
public final class CommandRun {

  private final String id;
  private final String command;
  private final UUID recipientUuid;
  private final String recipientName;
  private final boolean requireOnline;
  private final int requiredSlots;

  /** Produto a que o comando pertence; pode ser nulo. */
  private final String product;

  /**
   * No validation is done. Both recipient fields may be null, and requiredSlots and command are
   * stored as given.
   */
  public CommandRun(
      String id,
      String command,
      UUID recipientUuid,
      String recipientName,
      boolean requireOnline,
      int requiredSlots,
      String product) {
    this.id = id;
    this.command = command;
    this.recipientUuid = recipientUuid;
    this.recipientName = recipientName;
    this.requireOnline = requireOnline;
    this.requiredSlots = requiredSlots;
    this.product = product;
  }

  /** ID do command run. */
  public String id() {
    return id;
  }

  /** Comando a ser executado. */
  public String command() {
    return command;
  }

  /** UUID do recipiente, se houver. */
  public UUID recipientUuid() {
    return recipientUuid;
  }

  /** Nome do recipiente, se houver. */
  public String recipientName() {
    return recipientName;
  }

  /** Se o comando precisa que o recipiente esteja online no momento. */
  public boolean requireOnline() {
    return requireOnline;
  }

  /** Espaços livres de inventário que o comando vai precisar. */
  public int requiredSlots() {
    return requiredSlots;
  }

  /** Nome do produto, se houver. */
  public String product() {
    return product;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof CommandRun)) return false;
    CommandRun that = (CommandRun) other;
    // Equality includes product. The same run built with and without a product compares unequal.
    return Objects.equals(this.id, that.id)
        && Objects.equals(this.command, that.command)
        && Objects.equals(this.recipientUuid, that.recipientUuid)
        && Objects.equals(this.recipientName, that.recipientName)
        && this.requireOnline == that.requireOnline
        && this.requiredSlots == that.requiredSlots
        && Objects.equals(this.product, that.product);
  }

  @Override
  public int hashCode() {
    return Objects.hash(
        id, command, recipientUuid, recipientName, requireOnline, requiredSlots, product);
  }

  @Override
  public String toString() {
    return "CommandRun["
        + "id="
        + id
        + ", "
        + "command="
        + command
        + ", "
        + "recipientUuid="
        + recipientUuid
        + ", "
        + "recipientName="
        + recipientName
        + ", "
        + "requireOnline="
        + requireOnline
        + ", "
        + "requiredSlots="
        + requiredSlots
        + ", "
        + "product="
        + product
        + "]";
  }

  /**
   * This constructor leaves product null.
   */
  public CommandRun(
      String id,
      String command,
      UUID recipientUuid,
      String recipientName,
      boolean requireOnline,
      int requiredSlots) {
    this(id, command, recipientUuid, recipientName, requireOnline, requiredSlots, null);
  }

  /** {@code true} se o comando tem recipiente (por UUID ou por nome). */
  public boolean hasRecipient() {
    // Either identifier is enough. A run with both null has no recipient, whatever requireOnline
    // or requiredSlots say.
    return recipientUuid != null || recipientName != null;
  }
}
