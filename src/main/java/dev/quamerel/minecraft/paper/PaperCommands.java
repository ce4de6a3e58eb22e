package dev.quamerel.minecraft.paper;

import dev.quamerel.minecraft.core.platform.CommandRunner;
import dev.quamerel.minecraft.core.platform.Replies;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginIdentifiableCommand;

/**
 * Vanilla commands run through a sender that records component feedback. All other commands run
 * through the console, with log capture when it is available.
 */
final class PaperCommands implements CommandRunner {

  /** Teto do texto de saída. */
  private static final int OUTPUT_MAX = 2_000;

  private final Server server;
  private final ConsoleCapture console;

  PaperCommands(Server server, ConsoleCapture console) {
    this.server = server;
    this.console = console;
  }

  @Override
  public Outcome run(String command) {
    List<Component> feedback = new ArrayList<>();
    CommandSender capturing = isVanilla(command) ? capturing(feedback) : null;
    // Non-vanilla commands, or servers without createCommandSender, fall back to the console.
    if (capturing == null) {
      return viaConsole(command);
    }
    boolean found;
    try {
      // false means no command matched the label.
      found = server.dispatchCommand(capturing, command);
    } catch (CommandException e) {
      // A mensagem vermelha do feedback, se houver, tem preferência sobre a da exceção.
      String red = redIn(feedback);
      return Outcome.failed("O jogo respondeu: " + (red != null ? red : rootMessage(e)), null);
    }
    if (!found) {
      return Outcome.failed(unknown(command), null);
    }
    List<String> lines = new ArrayList<>();
    String error = null;
    for (Component c : List.copyOf(feedback)) { // itera sobre uma cópia do feedback
      String text = PlainTextComponentSerializer.plainText().serialize(c);
      lines.add(text);
      // Only the first red message becomes the error, and every line still goes to the output.
      if (error == null && NamedTextColor.RED.equals(c.color())) {
        error = firstLine(text);
      }
    }
    String output = cut(Replies.join(lines));
    // Mensagem vermelha conta como erro; a saída leva todas as linhas, em qualquer cor.
    return error == null
        ? Outcome.ok(output)
        : Outcome.failed("O jogo respondeu: " + error, output);
  }

  /** Primeira mensagem vermelha do feedback, já limpa — o vermelho é, aqui, erro. */
  private static String redIn(List<Component> feedback) {
    for (Component c : List.copyOf(feedback)) {
      if (NamedTextColor.RED.equals(c.color())) {
        return firstLine(PlainTextComponentSerializer.plainText().serialize(c));
      }
    }
    return null;
  }

  /** Mensagem mais útil de uma exceção: a do último motivo com texto, ou a da própria exceção. */
  static String rootMessage(Throwable e) {
    String msg = e.getMessage();
    // The last non-blank message wins, which is the deepest cause. The loop stops on a cause that
    // refers to itself. Example: "Unhandled" caused by "bad world" yields bad world.
    for (Throwable t = e.getCause(); t != null && t != t.getCause(); t = t.getCause()) {
      if (t.getMessage() != null && !t.getMessage().isBlank()) {
        msg = t.getMessage();
      }
    }
    // A null message falls back to toString, so firstLine never receives null.
    return firstLine(msg == null ? e.toString() : msg);
  }

  /** Executa pelo console, capturando as linhas que o comando escrever quando possível. */
  private Outcome viaConsole(String command) {
    if (console == null) {
      // Sem captura, só se sabe se o comando existe.
      try {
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
    ConsoleCapture.Captured<Boolean> r = console.during(() -> {
      try {
        return server.dispatchCommand(server.getConsoleSender(), command);
      } catch (CommandException e) {
        thrown[0] = e;
        return true;
      }
    });
    if (thrown[0] != null) {
      return Outcome.failed("O servidor respondeu: " + rootMessage(thrown[0]), cut(Replies.join(r.lines())));
    }
    if (!r.value()) {
      // The lines written for an unknown command are still returned as output.
      return Outcome.failed(unknown(command), cut(Replies.join(r.lines())));
    }
    Outcome now = read(r.lines());
    // Sem resposta imediata, espera as linhas tardias das threads do plugin.
    if (plugin != null && Replies.join(r.lines()).isEmpty()) {
      CompletableFuture<Outcome> late =
          console.later(plugin)
              .thenApply(
                  lines -> {
                    List<String> all = new ArrayList<>(r.lines());
                    all.addAll(lines);
                    return read(all);
                  });
      return Outcome.later(now, late);
    }
    return now;
  }

  private static Outcome read(List<String> lines) {
    String output = cut(Replies.join(lines));
    String error = Replies.errorIn(lines);
    return error == null
        ? Outcome.ok(output)
        : Outcome.failed("O servidor respondeu: " + firstLine(error), output);
  }

  @Override
  public String replier(String command) {
    // Without capture nothing can follow late replies, so no owner is reported.
    if (console == null) {
      return null;
    }
    try {
      Command c = server.getCommandMap().getCommand(label(command));
      // Only plugin-owned commands yield a name; built-in commands give null.
      return c instanceof PluginIdentifiableCommand p ? p.getPlugin().getName() : null;
    } catch (RuntimeException e) {
      return null;
    }
  }

  /** O rótulo do comando: a primeira palavra, sem caixa. */
  private static String label(String command) {
    // Example: "  Say hello" becomes say.
    return command.strip().split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
  }

  /**
   * Sender que guarda o feedback recebido; {@code null} se o servidor não oferecer
   * {@code createCommandSender}.
   */
  private CommandSender capturing(List<Component> feedback) {
    try {
      return server.createCommandSender(feedback::add);
    } catch (NoSuchMethodError | UnsupportedOperationException e) {
      return null;
    }
  }

  private boolean isVanilla(String command) {
    String label = label(command);
    // The minecraft: namespace always marks a vanilla command.
    if (label.startsWith("minecraft:")) {
      return true;
    }
    Command c = server.getCommandMap().getCommand(label);
    // Matched by simple name, so no server-internal class is referenced.
    return c != null && c.getClass().getSimpleName().equals("VanillaCommandWrapper");
  }

  private static String unknown(String command) {
    return "O servidor não reconheceu o comando: " + command;
  }

  private static String firstLine(String s) {
    String line = s.strip().split("\\R", 2)[0];
    // Strips the text, keeps the first line, and limits it to 280 characters.
    return line.length() > 280 ? line.substring(0, 280) : line;
  }

  private static String cut(String s) {
    // Hard cut at 2000 characters, possibly mid-line.
    return s.length() > OUTPUT_MAX ? s.substring(0, OUTPUT_MAX) : s;
  }
}
