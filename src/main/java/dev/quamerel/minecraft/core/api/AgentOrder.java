/*
 * Immutable value for an order created through the agent: id, status text, integer amount, PIX
 * copy-and-paste code, checkout URL and expiry. The constructor sets each field once and the
 * accessors return them unchanged. equals and hashCode cover all six fields, so two orders that
 * match on every field act as the same key in hash-based collections. payable() combines two of
 * the nullable fields to decide whether the buyer can already pay.
 */
package dev.quamerel.minecraft.core.api;

import java.time.Instant;
import java.util.Objects;

public final class AgentOrder {

  private final String id;
  private final String status;
  private final int amount;
  private final String brCode;
  private final String checkoutUrl;
  /**
   * May be null when the order carries no PIX; payable() then reports false.
   */
  private final Instant expiresAt;

  public AgentOrder(
      String id, String status, int amount, String brCode, String checkoutUrl, Instant expiresAt) {
    this.id = id;
    this.status = status;
    this.amount = amount;
    this.brCode = brCode;
    this.checkoutUrl = checkoutUrl;
    this.expiresAt = expiresAt;
  }

  /** ID do pedido. */
  public String id() {
    return id;
  }

  /** Situação do pedido. */
  public String status() {
    return status;
  }

  /** Valor do pedido. */
  public int amount() {
    return amount;
  }

  /** Código PIX <em>copia-e-cola</em>, se houver. */
  public String brCode() {
    return brCode;
  }

  /** URL do checkout online, se houver. */
  public String checkoutUrl() {
    return checkoutUrl;
  }

  /** Expiração do PIX, se houver. */
  public Instant expiresAt() {
    return expiresAt;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof AgentOrder)) return false;
    AgentOrder that = (AgentOrder) other;
    return Objects.equals(this.id, that.id)
        && Objects.equals(this.status, that.status)
        && this.amount == that.amount
        && Objects.equals(this.brCode, that.brCode)
        && Objects.equals(this.checkoutUrl, that.checkoutUrl)
        && Objects.equals(this.expiresAt, that.expiresAt);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, status, amount, brCode, checkoutUrl, expiresAt);
  }

  @Override
  public String toString() {
    return "AgentOrder["
        + "id="
        + id
        + ", "
        + "status="
        + status
        + ", "
        + "amount="
        + amount
        + ", "
        + "brCode="
        + brCode
        + ", "
        + "checkoutUrl="
        + checkoutUrl
        + ", "
        + "expiresAt="
        + expiresAt
        + "]";
  }

  /** {@code true} quando há código PIX e expiração, ou seja, o comprador já tem como pagar. */
  public boolean payable() {
    // Both values must be present, so a code without an expiry, or the reverse, gives false.
    // checkoutUrl plays no part here, so an order with only a checkout URL counts as not payable.
    return brCode != null && expiresAt != null;
  }
}
