package dev.quamerel.minecraft.core.api;

import dev.quamerel.minecraft.core.J8;

import java.util.Objects;

/**
 * Immutable outcome of one command-run, sent back through ackCommands. Equality and hash cover all
 * four fields, so two acks for the same id with different output are not equal.
 */
public final class AckResult {

  private final String id;
  private final boolean ok;
  private final String error;
  private final String output;

  /** Tamanho máximo de {@code output}; o excedente é cortado. */
  static final int OUTPUT_MAX = 2_000;

  /**
   * The constructor stores values as given, with no default or truncation. Only the ok and failed
   * factories apply those limits, so prefer them.
   */
  public AckResult(String id, boolean ok, String error, String output) {
    this.id = id;
    this.ok = ok;
    this.error = error;
    this.output = output;
  }

  /** ID do command-run que está sendo respondido. */
  public String id() {
    return id;
  }

  /** Indica se o comando foi executado com sucesso. */
  public boolean ok() {
    return ok;
  }

  /** Mensagem de erro do comando ({@code null} quando {@code ok} é {@code true}). */
  public String error() {
    return error;
  }

  /** Saída do comando limitada a {@link #OUTPUT_MAX} caracteres. */
  public String output() {
    return output;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof AckResult)) return false;
    AckResult that = (AckResult) other;
    return Objects.equals(this.id, that.id)
        && this.ok == that.ok
        && Objects.equals(this.error, that.error)
        && Objects.equals(this.output, that.output);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, ok, error, output);
  }

  @Override
  public String toString() {
    return "AckResult["
        + "id="
        + id
        + ", "
        + "ok="
        + ok
        + ", "
        + "error="
        + error
        + ", "
        + "output="
        + output
        + "]";
  }

  /** Resultado de sucesso, sem saída adicional. */
  public static AckResult ok(String id) {
    return ok(id, null);
  }

  /** Resultado de sucesso, com saída do comando (truncada se preciso). */
  public static AckResult ok(String id, String output) {
    return new AckResult(id, true, null, cut(output));
  }

  /** Resultado de falha, com a mensagem de erro. */
  public static AckResult failed(String id, String error) {
    return failed(id, error, null);
  }

  /**
   * A null or blank error becomes "Falhou sem mensagem", so a failure always carries a reason. The
   * output goes through cut just as in ok.
   */
  public static AckResult failed(String id, String error, String output) {
    // Limita a mensagem a 500 caracteres.
    String reason = error == null || J8.isBlank(error) ? "Falhou sem mensagem" : error;
    return new AckResult(
        id, false, reason.length() > 500 ? reason.substring(0, 500) : reason, cut(output));
  }

  /**
   * Null or blank output becomes null. Longer text keeps only its first OUTPUT_MAX characters, so
   * 2500 characters become 2000 and exactly 2000 are kept whole.
   */
  private static String cut(String output) {
    if (output == null || J8.isBlank(output)) return null;
    return output.length() > OUTPUT_MAX ? output.substring(0, OUTPUT_MAX) : output;
  }
}
