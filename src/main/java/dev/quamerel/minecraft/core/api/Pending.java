/*
 * Immutable value for a sale still waiting to be delivered: the product name and the inventory
 * slots the delivery needs. Equality and hashing use both fields, and a null product is compared
 * through Objects.equals.
 */
package dev.quamerel.minecraft.core.api;

import java.util.Objects;

/** Venda pendente de entrega para um jogador. */
public final class Pending {

  private final String product;
  /**
   * Not validated, so a zero or negative value is kept as given.
   */
  private final int requiredSlots;

  public Pending(String product, int requiredSlots) {
    this.product = product;
    this.requiredSlots = requiredSlots;
  }

  /** Nome do produto. */
  public String product() {
    return product;
  }

  /** Quantidade de slots necessária para a entrega. */
  public int requiredSlots() {
    return requiredSlots;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof Pending)) return false;
    Pending that = (Pending) other;
    return Objects.equals(this.product, that.product)
        && this.requiredSlots == that.requiredSlots;
  }

  @Override
  public int hashCode() {
    return Objects.hash(product, requiredSlots);
  }

  @Override
  public String toString() {
    return "Pending["
        + "product="
        + product
        + ", "
        + "requiredSlots="
        + requiredSlots
        + "]";
  }
}
