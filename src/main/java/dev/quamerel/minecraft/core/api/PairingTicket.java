package dev.quamerel.minecraft.core.api;

import java.time.Instant;
import java.util.Objects;

/** Resposta do início do pareamento: o código, quando ele expira e o intervalo de consulta. */
public final class PairingTicket {

  private final String code;
  private final Instant expiresAt;
  private final int pollSeconds;

  /**
   * Nothing is checked. pollSeconds may be zero or negative, and expiresAt may already be past or
   * null.
   */
  public PairingTicket(String code, Instant expiresAt, int pollSeconds) {
    this.code = code;
    this.expiresAt = expiresAt;
    this.pollSeconds = pollSeconds;
  }

  /** Código de pareamento. */
  public String code() {
    return code;
  }

  /** Instante após o qual o código expira. */
  public Instant expiresAt() {
    return expiresAt;
  }

  /** Intervalo entre consultas de status, em segundos. */
  public int pollSeconds() {
    return pollSeconds;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof PairingTicket)) return false;
    PairingTicket that = (PairingTicket) other;
    // Value equality over code, expiry and interval. A reissued code with the same values equals
    // the old ticket.
    return Objects.equals(this.code, that.code)
        && Objects.equals(this.expiresAt, that.expiresAt)
        && this.pollSeconds == that.pollSeconds;
  }

  @Override
  public int hashCode() {
    return Objects.hash(code, expiresAt, pollSeconds);
  }

  @Override
  public String toString() {
    return "PairingTicket["
        + "code="
        + code
        + ", "
        + "expiresAt="
        + expiresAt
        + ", "
        + "pollSeconds="
        + pollSeconds
        + "]";
  }
}
