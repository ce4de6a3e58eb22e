/*
 * Immutable value for the connection the backend reports, with equality over all four fields. Its
 * one piece of logic, outdated, parses the plugin version and the minimum into integer arrays and
 * compares them part by part.
 */
package dev.quamerel.minecraft.core.api;

import java.util.Objects;

/** A conexão lida em {@code /v1/agent/connection}: servidor, projeto e versão mínima do plugin. */
public final class ServerInfo {

  /**
   * Used only in equality and toString; no accessor returns it.
   */
  private final String connectionId;
  private final String serverName;
  private final String projectName;
  private final String minAgentVersion;

  /** minAgentVersion may be null: then no version counts as outdated. */
  public ServerInfo(
      String connectionId, String serverName, String projectName, String minAgentVersion) {
    this.connectionId = connectionId;
    this.serverName = serverName;
    this.projectName = projectName;
    this.minAgentVersion = minAgentVersion;
  }

  /** Nome da conexão (o servidor no painel). */
  public String serverName() {
    return serverName;
  }

  /** Nome do projeto vinculado. */
  public String projectName() {
    return projectName;
  }

  /** Versão mínima do plugin aceita pela Quamerel, se houver. */
  public String minAgentVersion() {
    return minAgentVersion;
  }

  /**
   * {@code true} só quando as duas versões são números separados por pontos e a do plugin é
   * menor: "1.2.9" é anterior a "1.10.0". Sem mínima, ou com uma versão que não é número ("dev"),
   * não está desatualizado.
   */
  public boolean outdated(String pluginVersion) {
    int[] have = numbers(pluginVersion);
    int[] min = numbers(minAgentVersion);
    // If either version can't be parsed, including a null minimum, the result is false, so an
    // unknown version is never flagged.
    if (have == null || min == null) return false;
    // The shorter version is padded with zeros. "1.2" against "1.2.0" compares equal and is not
    // outdated, while "1.2" against "1.2.1" stops at the third part with 0 < 1.
    for (int i = 0; i < Math.max(have.length, min.length); i++) {
      int a = i < have.length ? have[i] : 0;
      int b = i < min.length ? min[i] : 0;
      if (a != b) return a < b;
    }
    return false;
  }

  private static int[] numbers(String version) {
    // At most nine digits per part keeps Integer.parseInt from overflowing. Spaces at the ends are
    // allowed, but signs, empty parts such as "1..2" and suffixes such as "1.0-SNAPSHOT" are
    // rejected.
    if (version == null || !version.trim().matches("\\d{1,9}(\\.\\d{1,9})*")) return null;
    String[] parts = version.trim().split("\\.");
    int[] out = new int[parts.length];
    for (int i = 0; i < parts.length; i++) out[i] = Integer.parseInt(parts[i]);
    return out;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof ServerInfo)) return false;
    ServerInfo that = (ServerInfo) other;
    return Objects.equals(this.connectionId, that.connectionId)
        && Objects.equals(this.serverName, that.serverName)
        && Objects.equals(this.projectName, that.projectName)
        && Objects.equals(this.minAgentVersion, that.minAgentVersion);
  }

  @Override
  public int hashCode() {
    return Objects.hash(connectionId, serverName, projectName, minAgentVersion);
  }

  @Override
  public String toString() {
    return "ServerInfo["
        + "connectionId="
        + connectionId
        + ", "
        + "serverName="
        + serverName
        + ", "
        + "projectName="
        + projectName
        + ", "
        + "minAgentVersion="
        + minAgentVersion
        + "]";
  }
}
