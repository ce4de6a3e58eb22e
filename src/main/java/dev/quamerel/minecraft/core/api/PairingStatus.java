package dev.quamerel.minecraft.core.api;

import java.util.Objects;

/** Resultado da consulta de status do pareamento. */
public final class PairingStatus {

  private final boolean claimed;
  private final String connectionName;
  private final String projectName;

  /**
   * A status with claimed false and both names null equals PENDING. Names are only meaningful once
   * claimed is true.
   */
  public PairingStatus(boolean claimed, String connectionName, String projectName) {
    this.claimed = claimed;
    this.connectionName = connectionName;
    this.projectName = projectName;
  }

  /** Indica se o pareamento já foi reivindicado. */
  public boolean claimed() {
    return claimed;
  }

  /** Nome da conexão, se houver. */
  public String connectionName() {
    return connectionName;
  }

  /** Nome do projeto vinculado, se houver. */
  public String projectName() {
    return projectName;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof PairingStatus)) return false;
    PairingStatus that = (PairingStatus) other;
    // Compare against PENDING with equals, not ==. A separately built (false, null, null) status
    // is equal but not the same object.
    return this.claimed == that.claimed
        && Objects.equals(this.connectionName, that.connectionName)
        && Objects.equals(this.projectName, that.projectName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(claimed, connectionName, projectName);
  }

  @Override
  public String toString() {
    return "PairingStatus["
        + "claimed="
        + claimed
        + ", "
        + "connectionName="
        + connectionName
        + ", "
        + "projectName="
        + projectName
        + "]";
  }

  /** Status de "ainda não reivindicado", sem nomes. */
  public static final PairingStatus PENDING = new PairingStatus(false, null, null);
}
