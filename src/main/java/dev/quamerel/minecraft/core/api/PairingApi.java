package dev.quamerel.minecraft.core.api;

import java.io.IOException;

/** Abstração das chamadas de pareamento do Quamerel. */
public interface PairingApi {

  /**
   * Inicia o pareamento e devolve um ticket.
   *
   * @param secret segredo do pareamento, enviado só como hash
   * @param agentVersion versão do plugin
   * @param gameVersion versão do jogo
   * @param motd MOTD do servidor
   * @param port porta do servidor
   */
  PairingTicket startPairing(
      String secret, String agentVersion, String gameVersion, String motd, int port)
      throws IOException, InterruptedException;

  /** Consulta se o pareamento já foi reivindicado. */
  PairingStatus pairingStatus(String secret) throws IOException, InterruptedException;
}
