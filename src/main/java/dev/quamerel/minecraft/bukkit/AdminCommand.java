/*
 * Handles the /quamerel admin command. The first argument is matched case-insensitively and routed
 * to a status report, a secret-key connection or the start of pairing; anything else gets the
 * usage text. Key validation runs on the injected executor. Its reply goes to the sender, or to
 * the server log when the sender is RCON. The status report reads the connection state from the
 * shared EngineHolder. When no engine exists it falls back to the PairingFlow's status line, so it
 * still answers before the plugin is connected.
 */
package dev.quamerel.minecraft.bukkit;

import dev.quamerel.minecraft.core.J8;
import dev.quamerel.minecraft.core.api.ServerInfo;
import dev.quamerel.minecraft.core.connect.EngineHolder;
import dev.quamerel.minecraft.core.connect.PairingFlow;
import dev.quamerel.minecraft.core.connect.SecretConnector;
import dev.quamerel.minecraft.core.delivery.DeliveryEngine;
import dev.quamerel.minecraft.core.delivery.Snapshot;
import dev.quamerel.minecraft.core.purchase.Purchase;
import dev.quamerel.minecraft.core.purchase.PurchaseStore;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.command.TabExecutor;

/**
 * {@code /quamerel}: estado da loja e conexão: {@code status}, {@code secret <chave>} (só no
 * console) e {@code connect}, que gera um código de pareamento no console. A chave atual segue
 * valendo até o código ser usado.
 */
final class AdminCommand implements TabExecutor {

    /** Recusa para quem não está no console. */
    static final String CONSOLE_ONLY = "Use no console do servidor.";

    /** Aviso imediato de que o resultado saiu do chat (fica no log do servidor). */
    static final String VALIDATING = "Validando a chave... o resultado aparece no log"
            + " do servidor (confira com quamerel status).";

    /** Confirmação de que o código de pareamento está sendo gerado (aparece no console). */
    static final String PAIRING_STARTED = "Gerando código de pareamento; ele aparece no"
            + " console em instantes. A chave atual continua valendo até o código ser usado.";

    /**
     * Shown for no arguments or for any unrecognized subcommand; the Portuguese aliases are
     * accepted but not listed here.
     */
    static final String USAGE = "Uso: /quamerel <status|secret <chave>|connect>";

    /**
     * The holder's engine can be empty, and every method asks the holder again instead of caching
     * the engine.
     */
    private final EngineHolder holder;
    private final PurchaseStore store;
    private final SecretConnector connector;
    private final PairingFlow pairing;
    private final Executor async;
    private final Logger log;

    AdminCommand(EngineHolder holder, PurchaseStore store, SecretConnector connector,
                 PairingFlow pairing, Executor async, Logger log) {
        this.holder = holder;
        this.store = store;
        this.connector = connector;
        this.pairing = pairing;
        this.async = async;
        this.log = log;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // "conectar" e "pendentes" são aliases em português de "connect" e "status".
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        // An empty args array becomes the empty string, which falls to the default branch and
        // prints the usage; lowering with Locale.ROOT keeps the match independent of the server's
        // default locale.
        switch (sub) {
            case "secret":
                secret(sender, args);
                break;
            case "connect":
            case "conectar":
                connect(sender);
                break;
            case "status":
            case "pendentes":
                status(sender);
                break;
            default:
                sender.sendMessage(USAGE);
        }
        // Always returns true, even after the usage message, so Bukkit never adds the descriptor's
        // usage text on top of this command's own.
        return true;
    }

    private void secret(CommandSender sender, String[] args) {
        // Key changes are limited to the local console and RCON; any other sender gets the refusal
        // and nothing else happens.
        if (!fromConsole(sender)) {
            sender.sendMessage(CONSOLE_ONLY);
            return;
        }
        if (args.length < 2) {
            sender.sendMessage("Uso: quamerel secret <chave> (no console)");
            return;
        }
        // Only the word right after secret is used as the key; further words are ignored.
        String key = args[1];
        // Via RCON o resultado vai para o log do servidor, não para quem enviou.
        boolean rcon = sender instanceof RemoteConsoleCommandSender;
        if (rcon) {
            sender.sendMessage(VALIDATING);
        }
        // The connection attempt runs on the executor so the command returns at once. A Connected
        // result becomes the connected message with the server info, Rejected becomes REJECTED,
        // and any other Result becomes UNREACHABLE.
        async.execute(() -> {
            SecretConnector.Result result = connector.connect(key);
            String reply;
            if (result instanceof SecretConnector.Connected) {
                reply = SecretConnector.connectedMessage(((SecretConnector.Connected) result).info());
            } else if (result instanceof SecretConnector.Rejected) {
                reply = SecretConnector.REJECTED;
            } else {
                reply = SecretConnector.UNREACHABLE;
            }
            if (rcon) {
                log.info(reply);
            } else {
                sender.sendMessage(reply);
            }
        });
    }

    /**
     * Both the local console and RCON count as console for the two key-changing subcommands.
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
        // The confirmation is sent as soon as start returns, before any code exists; the code
        // itself reaches the console later, as the message tells the sender.
        sender.sendMessage(PAIRING_STARTED);
    }

    private void status(CommandSender sender) {
        // Status is open to any sender, unlike secret and connect.
        Optional<DeliveryEngine> engine = holder.engine();
        if (!engine.isPresent()) {
            // Sem conexão: mostra o estado do pareamento, se houver, ou as instruções.
            sender.sendMessage(pairing.statusLine().orElse(LegacyQuamerel.NOT_CONNECTED));
            return;
        }
        // Server info can be absent even when an engine is present; the server line is then
        // skipped.
        Optional<ServerInfo> info = holder.info();
        if (info.isPresent()) {
            sender.sendMessage("Servidor: " + info.get().serverName() + " · projeto " + info.get().projectName());
        }
        // One snapshot feeds both the catalog line and the pending list, so the count and the
        // listed purchases agree.
        Snapshot s = engine.get().snapshot();
        sender.sendMessage(s.catalogLoaded()
                ? "Catálogo: " + s.products() + " produto(s)"
                : "Catálogo: carregando");
        // Conectado, mas com um pareamento em andamento.
        Optional<String> pairingLine = pairing.statusLine();
        if (pairingLine.isPresent()) sender.sendMessage(pairingLine.get());
        // A revoked key still leaves the engine in the holder, so this warning appears alongside
        // the rest of the report.
        if (engine.get().revoked()) {
            sender.sendMessage("Chave revogada: pareie de novo (quamerel connect) ou rode quamerel secret <chave> no console.");
        }
        sender.sendMessage("Pix abertos: " + s.pending().size());
        // Each open Pix is printed after the total, one per line, as charge id, player name and
        // SKU.
        for (Purchase p : s.pending()) {
            sender.sendMessage(" " + p.chargeId + " " + p.playerName + " " + p.sku);
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the English subcommand names are suggested, and only for the first argument; the
        // aliases still work when typed.
        return args.length == 1 ? J8.list("status", "secret", "connect") : Collections.<String>emptyList();
    }
}
