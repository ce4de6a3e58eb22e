/*
 * Runs a command line as the server console and turns the result into an Outcome. Without a
 * ConsoleCapture it can only report whether the command was recognized. With a capture, the lines
 * logged during dispatch become the output, and an error line found by Replies turns the result
 * into a failure. When the owning plugin is known and nothing was printed, it waits for that
 * plugin's late lines. On an async logger it also waits for the capture to drain, returning an
 * immediate Outcome paired with a future for the final one.
 */
package dev.quamerel.minecraft.bukkit;

import dev.quamerel.minecraft.core.J8;
import dev.quamerel.minecraft.core.platform.CommandRunner;
import dev.quamerel.minecraft.core.platform.Replies;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Server;
import org.bukkit.command.CommandException;
import org.bukkit.command.PluginCommand;

/**
 * Roda os comandos pelo console, lendo a resposta pelo {@link ConsoleCapture} quando o servidor
 * usa Log4j2; no Log4j2 async, o resultado final sai depois do drain.
 */
final class BukkitCommands implements CommandRunner {

    /** Teto do texto de saída. */
    private static final int OUTPUT_MAX = 2000;

    private final Server server;
    private final ConsoleCapture console;

    BukkitCommands(Server server, ConsoleCapture console) {
        this.server = server;
        this.console = console;
    }

    @Override
    public Outcome run(String command) {
        // A null capture also makes replier return null, so in this mode no late replies are ever
        // awaited.
        if (console == null) {
            // Sem captura, só se sabe se o comando existe.
            try {
                // dispatchCommand returns false for an unknown command, which becomes a failure
                // naming the command; a thrown CommandException reports its deepest message
                // instead.
                return server.dispatchCommand(server.getConsoleSender(), command)
                        ? Outcome.ok(null)
                        : Outcome.failed(unknown(command), null);
            } catch (CommandException e) {
                return Outcome.failed("O servidor respondeu: " + rootMessage(e), null);
            }
        }
        // Plugin dono do comando, para seguir respostas escritas depois.
        String plugin = replier(command);
        // A command that throws still fails with the lines it logged before the throw.
        CommandException[] thrown = new CommandException[1];
        // The one-element array carries the exception out of the lambda. Returning true on a throw
        // keeps the unknown-command branch from answering before the exception is checked.
        ConsoleCapture.Captured<Boolean> r = console.during(() -> {
            try {
                return server.dispatchCommand(server.getConsoleSender(), command);
            } catch (CommandException e) {
                thrown[0] = e;
                return true;
            }
        });
        // On a synchronous logger every line is already in r.lines(), so this single answer, with
        // its optional wait for plugin replies, is the result.
        if (!console.async) {
            return answer(command, r.value(), r.lines(), plugin, thrown[0]);
        }
        // Log4j2 async: as linhas ainda estão chegando; o que vale é o que houver depois do drain.
        Outcome now = answer(command, r.value(), new ArrayList<>(r.lines()), null, thrown[0]);
        // The immediate answer passes a null plugin so it never waits. The late answer is built
        // from the drained lines and may itself wait for the plugin's replies; thenCompose
        // flattens that second future into this one.
        CompletableFuture<Outcome> late = console.drained(r).thenCompose(lines -> {
            Outcome o = answer(command, r.value(), lines, plugin, thrown[0]);
            return o.late() == null ? CompletableFuture.completedFuture(o) : o.late();
        });
        return Outcome.later(now, late);
    }

    private Outcome answer(String command, boolean found, List<String> lines, String plugin, CommandException thrown) {
        // A thrown exception takes precedence, then an unknown command; both keep whatever lines
        // were logged, cut to OUTPUT_MAX characters.
        if (thrown != null) {
            return Outcome.failed("O servidor respondeu: " + rootMessage(thrown), cut(Replies.join(lines)));
        }
        if (!found) {
            return Outcome.failed(unknown(command), cut(Replies.join(lines)));
        }
        Outcome now = read(lines);
        // Sem resposta imediata, espera as linhas tardias das threads do plugin.
        if (plugin != null && Replies.join(lines).isEmpty()) {
            // Waiting happens only when the joined lines are empty. Late lines are appended to the
            // early ones and read again, so an error line that arrives late still fails the
            // outcome.
            CompletableFuture<Outcome> late = console.later(plugin).thenApply(more -> {
                List<String> all = new ArrayList<>(lines);
                all.addAll(more);
                return read(all);
            });
            return Outcome.later(now, late);
        }
        return now;
    }

    private static Outcome read(List<String> lines) {
        // The output is capped at OUTPUT_MAX characters, while the error message keeps only its
        // first line, at most 280 characters.
        String output = cut(Replies.join(lines));
        String error = Replies.errorIn(lines);
        return error == null
                ? Outcome.ok(output)
                : Outcome.failed("O servidor respondeu: " + firstLine(error), output);
    }

    @Override
    public String replier(String command) {
        // Sem captura, nada segue as respostas tardias.
        if (console == null) {
            return null;
        }
        // Only commands registered by a plugin have an owner; a lookup that throws is treated as
        // no owner.
        try {
            // Só comandos de plugin têm dono.
            PluginCommand c = server.getPluginCommand(label(command));
            return c == null ? null : c.getPlugin().getName();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** O rótulo do comando: a primeira palavra, sem caixa. */
    private static String label(String command) {
        // Splits on the first run of whitespace and lower-cases the first word; for example "Give
        // Steve diamond" yields "give".
        return J8.strip(command).split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
    }

    /** A mensagem da causa mais funda que tiver texto, ou a da própria exceção. */
    private static String rootMessage(Throwable e) {
        String msg = e.getMessage();
        // msg is overwritten on each match, so the last non-blank message along the cause chain
        // wins, and the t != t.getCause() check stops at a self-referencing cause. With no message
        // anywhere, the exception's toString is used.
        for (Throwable t = e.getCause(); t != null && t != t.getCause(); t = t.getCause()) {
            if (t.getMessage() != null && !J8.isBlank(t.getMessage())) {
                msg = t.getMessage();
            }
        }
        return firstLine(msg == null ? e.toString() : msg);
    }

    private static String unknown(String command) {
        return "O servidor não reconheceu o comando: " + command;
    }

    private static String firstLine(String s) {
        String line = J8.strip(s).split("\\R", 2)[0];
        // \R matches any line-break sequence, so CRLF and LF alike end the first line, which is
        // then capped at 280 characters.
        return line.length() > 280 ? line.substring(0, 280) : line;
    }

    private static String cut(String s) {
        return s.length() > OUTPUT_MAX ? s.substring(0, OUTPUT_MAX) : s;
    }
}
