package dev.quamerel.minecraft.core.proxy;

import dev.quamerel.minecraft.core.platform.CommandRunner;
import dev.quamerel.minecraft.core.platform.Players;

import java.nio.file.Path;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * O que cada proxy sabe fazer. As harnesses implementam só isto; o {@link ProxyQuamerel} cuida de
 * todo o resto (pareamento, motor, comando).
 */
public interface ProxyHost {

  /** Pasta de dados do plugin (config, server.key, purchases.json). */
  Path dataFolder();

  /** Logger do plugin. */
  Logger log();

  /** Nome do proxy. */
  String platform();

  /** Versão do proxy (informativa). */
  String proxyVersion();

  /** Versão do plugin. */
  String pluginVersion();

  /** Presença de jogadores na rede. */
  Players players();

  /** Despacho de comandos no console do proxy. */
  CommandRunner commands();

  /** Envia uma linha ao jogador. */
  void message(UUID player, String text);

  /** Envia uma linha com botões clicáveis ao jogador. */
  void actions(UUID player, String prefix, Action... actions);

  /** Avisa os administradores conectados. */
  void broadcastAdmins(String message);

  /** Ação clicável da mensagem do jogador. */
  final class Action {
    /**
     * The meaning of value depends on kind: the text to copy for COPY, the address for URL, the
     * command line for RUN. Hover is the tooltip.
     */
    public final String label;
    public final Kind kind;
    public final String value;
    public final String hover;

    /** Tipos de clique: copiar, abrir URL ou rodar comando. */
    public enum Kind {
      COPY,
      URL,
      RUN
    }

    /**
     * Arguments are stored as given, with no checks, so null fields reach the harness unchanged.
     */
    public Action(String label, Kind kind, String value, String hover) {
      this.label = label;
      this.kind = kind;
      this.value = value;
      this.hover = hover;
    }
  }
}
