package dev.quamerel.minecraft.core.api;

import java.io.IOException;

/** Abstração das chamadas de pareamento do Quamerel. */
public interface PairingApi {

  /**
   * Inicia o pareamento e devolve um ticket.
   *
   * @param serverId identidade da máquina
   * @param serverNameHint nome amigável sugerido
   * @param pluginVersion versão do plugin
   * @param platform plataforma detectada
   * @param maxSlots tamanho do inventário
   */
  PairingTicket startPairing(
      String serverId, String serverNameHint, String pluginVersion, String platform, int maxSlots)
      throws IOException, InterruptedException;

  /** Consulta se o pareamento já foi reivindicado. */
  PairingStatus pairingStatus(String serverId) throws IOException, InterruptedException;
}
