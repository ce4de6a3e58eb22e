package dev.quamerel.minecraft.paper.commands;

import dev.quamerel.minecraft.core.connect.EngineHolder;
import dev.quamerel.minecraft.core.connect.PairingFlow;
import dev.quamerel.minecraft.core.connect.SecretConnector;
import dev.quamerel.minecraft.core.delivery.Snapshot;
import dev.quamerel.minecraft.core.purchase.Purchase;
import dev.quamerel.minecraft.core.purchase.PurchaseStore;
import dev.quamerel.minecraft.paper.PaperQuamerel;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.command.TabExecutor;
import org.jetbrains.annotations.NotNull;

/**
 * {@code /quamerel} — estado da loja e conexão: {@code status}, {@code secret <chave>}
 * (só no console) e {@code connect}, que gera um código de pareamento no console.
 * A chave atual segue valendo até o código ser usado.
 */
public final class AdminCommand implements TabExecutor {

  /** Recusa para quem não está no console. */
  public static final String CONSOLE_ONLY = "Use no console do servidor.";

  /** Aviso imediato de que o resultado saiu do chat (fica no log do servidor). */
  public static final String VALIDATING = "Validando a chave... o resultado aparece no log"
      + " do servidor (confira com quamerel status).";

  /** Confirmação de que o código de pareamento está sendo gerado (aparece no console). */
  public static final String PAIRING_STARTED = "Gerando código de pareamento; ele aparece no"
      + " console em instantes. A chave atual continua valendo até o código ser usado.";

  static final String USAGE = "Uso: /quamerel <status|secret <chave>|connect>";

  private final EngineHolder holder;
  private final PurchaseStore store;
  private final SecretConnector connector;
  private final PairingFlow pairing;
  private final Executor async;
  private final Logger log;

  public AdminCommand(EngineHolder holder, PurchaseStore store, SecretConnector connector,
      PairingFlow pairing, Executor async, Logger log) {
    this.holder = holder;
    this.store = store;
    this.connector = connector;
    this.pairing = pairing;
    this.async = async;
    this.log = log;
  }

  @Override
  public boolean onCommand(@NotNull CommandSender sender, Command command, @NotNull String label,
      String @NotNull [] args) {

    // "conectar" e "pendentes" são aliases em português de "connect" e "status".
    String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
    // An unknown or missing subcommand only prints USAGE. The "conectar" and "pendentes" aliases
    // work here but are not offered by tab completion.
    switch (sub) {
      case "secret" -> secret(sender, args);
      case "connect", "conectar" -> connect(sender);
      case "status", "pendentes" -> status(sender);
      default -> sender.sendMessage(USAGE);
    }
    // Always true, so Bukkit never adds its own usage text; the USAGE line takes that role.
    return true;
  }

  private void secret(CommandSender sender, String[] args) {
    if (!fromConsole(sender)) {
      sender.sendMessage(CONSOLE_ONLY);
      return;
    }
    if (args.length < 2) {
      sender.sendMessage("Uso: quamerel secret <chave> (no console)");
      return;
    }
    String key = args[1];
    // Via RCON o resultado vai para o log do servidor, não para quem enviou.
    boolean rcon = sender instanceof RemoteConsoleCommandSender;
    // Only RCON gets this early notice, because its real answer goes to the log later.
    if (rcon) {
      sender.sendMessage(VALIDATING);
    }
    // connector.connect runs on the async executor so the command thread does not wait on the
    // network. The reply is then sent from that executor's thread.
    async.execute(() -> {
      String reply = switch (connector.connect(key)) {
        case SecretConnector.Connected c -> SecretConnector.connectedMessage(c.info());
        case SecretConnector.Rejected x -> SecretConnector.REJECTED;
        // Any result other than Connected or Rejected is reported as "nothing changed".
        default -> SecretConnector.UNREACHABLE;
      };
      if (rcon) {
        log.info(reply);
      } else {
        sender.sendMessage(reply);
      }
    });
  }

  /**
   * Both the local console and RCON count as console. Players and any other sender are refused.
   */
  private static boolean fromConsole(CommandSender sender) {
    return sender instanceof ConsoleCommandSender
        || sender instanceof RemoteConsoleCommandSender;
  }

  private void connect(CommandSender sender) {
    if (!fromConsole(sender)) {
      sender.sendMessage(CONSOLE_ONLY);
      return;
    }
    // Dispara o pareamento sem esperar: o código aparece no console quando chegar.
    pairing.start();
    sender.sendMessage(PAIRING_STARTED);
  }

  private void status(CommandSender sender) {
    var engine = holder.engine();
    if (engine.isEmpty()) {
      // Sem conexão: mostra o estado do pareamento, se houver, ou as instruções.
      sender.sendMessage(pairing.statusLine().orElse(PaperQuamerel.NOT_CONNECTED));
      return;
    }
    // The server and project line is skipped when no info is held, even with an engine present.
    holder.info().ifPresent(i -> sender.sendMessage(
        "Servidor: " + i.serverName() + " · projeto " + i.projectName()));
    Snapshot s = engine.get().snapshot();
    sender.sendMessage(s.catalogLoaded()
        ? "Catálogo: " + s.products() + " produto(s)"
        : "Catálogo: carregando");
    // Conectado, mas com um pareamento em andamento.
    pairing.statusLine().ifPresent(sender::sendMessage);
    if (engine.get().revoked()) {
      sender.sendMessage("Chave revogada: pareie de novo (quamerel connect) ou rode quamerel secret <chave> no console.");
    }
    sender.sendMessage("Pix abertos: " + s.pending().size());
    // One line per open charge. An empty list prints only "Pix abertos: 0".
    for (Purchase p : s.pending()) {
      sender.sendMessage(" " + p.chargeId + " " + p.playerName + " " + p.sku);
    }
  }

  @Override
  public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
      @NotNull String alias, String @NotNull [] args) {
    // Only the first argument is completed, with the three English names and no prefix filter.
    return args.length == 1 ? List.of("status", "secret", "connect") : List.of();
  }

}
