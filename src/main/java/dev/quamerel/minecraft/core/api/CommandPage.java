package dev.quamerel.minecraft.core.api;

import dev.quamerel.minecraft.core.J8;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Resposta do poll: os comandos a executar e quem ainda precisa de slots livres no inventário.
 */
public final class CommandPage {

  private final List<CommandRun> runs;
  private final boolean hasMore;
  private final List<SlotWait> needSlots;

  /**
   * The lists are stored as passed, not copied. Later changes by the caller show through runs and
   * needSlots. Equality uses list equals, so order matters.
   */
  public CommandPage(List<CommandRun> runs, boolean hasMore, List<SlotWait> needSlots) {
    this.runs = runs;
    this.hasMore = hasMore;
    this.needSlots = needSlots;
  }

  /** Comandos desta página. */
  public List<CommandRun> runs() {
    return runs;
  }

  /** Há mais pendentes além desta página. */
  public boolean hasMore() {
    return hasMore;
  }

  /** Quem precisa de slot livre para receber seus comandos. */
  public List<SlotWait> needSlots() {
    return needSlots;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof CommandPage)) return false;
    CommandPage that = (CommandPage) other;
    return Objects.equals(this.runs, that.runs)
        && this.hasMore == that.hasMore
        && Objects.equals(this.needSlots, that.needSlots);
  }

  @Override
  public int hashCode() {
    return Objects.hash(runs, hasMore, needSlots);
  }

  @Override
  public String toString() {
    return "CommandPage["
        + "runs="
        + runs
        + ", "
        + "hasMore="
        + hasMore
        + ", "
        + "needSlots="
        + needSlots
        + "]";
  }

  /**
   * This constructor fills needSlots with an empty list, so pages built here
   * never have a null needSlots.
   */
  public CommandPage(List<CommandRun> runs, boolean hasMore) {
    this(runs, hasMore, J8.list());
  }

  /** Um {@code (uuid, name)} que pede slot livre. */
  public static final class SlotWait {

    private final UUID uuid;
    private final String name;
    private final int requiredSlots;

    /**
     * requiredSlots is stored unchecked. uuid and name may differ in form from the CommandRun
     * recipients; no link between them is enforced here.
     */
    public SlotWait(UUID uuid, String name, int requiredSlots) {
      this.uuid = uuid;
      this.name = name;
      this.requiredSlots = requiredSlots;
    }

    /** UUID do recipiente. */
    public UUID uuid() {
      return uuid;
    }

    /** Nome do recipiente. */
    public String name() {
      return name;
    }

    /** Slots necessários. */
    public int requiredSlots() {
      return requiredSlots;
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) return true;
      if (!(other instanceof SlotWait)) return false;
      SlotWait that = (SlotWait) other;
      // All three fields take part, so the same recipient asking for a different slot count is a
      // different SlotWait.
      return Objects.equals(this.uuid, that.uuid)
          && Objects.equals(this.name, that.name)
          && this.requiredSlots == that.requiredSlots;
    }

    @Override
    public int hashCode() {
      return Objects.hash(uuid, name, requiredSlots);
    }

    @Override
    public String toString() {
      return "SlotWait["
          + "uuid="
          + uuid
          + ", "
          + "name="
          + name
          + ", "
          + "requiredSlots="
          + requiredSlots
          + "]";
    }
  }
}
