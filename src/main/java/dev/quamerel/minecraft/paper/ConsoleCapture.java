package dev.quamerel.minecraft.paper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/**
 * Collects console lines in two ways: synchronously on the dispatching thread (during), and
 * afterwards from threads whose name matches a plugin (later).
 */
final class ConsoleCapture {

  /** Nome do nosso appender, removido em {@link #uninstall()}. */
  private static final String NAME = "QuamerelCommandReplies";

  /** Quanto o console fica em silêncio, sem linha nenhuma, para a janela contar como encerrada. */
  static final long SILENT_MS = 1_000;

  /** Idem, mas depois da primeira linha. */
  static final long QUIET_MS = 300;

  /** Teto de uma janela, com silêncio ou não. */
  static final long MAX_MS = 4_000;

  /** Linhas capturadas na thread que está dentro de {@link #during}. */
  private final ThreadLocal<List<String>> lines = new ThreadLocal<>();

  /** Janelas abertas por {@link #later}: a chave do plugin responsável e as linhas recebidas. */
  private final List<Window> windows = new CopyOnWriteArrayList<>();

  /** Verifica periodicamente o fim das janelas abertas. */
  private final ScheduledExecutorService timer =
      Executors.newSingleThreadScheduledExecutor(
          r -> {
            Thread t = new Thread(r, "Quamerel-respostas");
            // Daemon, so this timer thread never keeps the JVM alive at shutdown.
            t.setDaemon(true);
            return t;
          });

  private final Appender appender = new Appender();

  private final LoggerContext context;

  private ConsoleCapture(LoggerContext context) {
    this.context = context;
  }

  /**
   * Liga a captura. {@code null} se o contexto não for do Log4j Core ou a API dele não estiver
   * disponível.
   */
  static ConsoleCapture install() {
    try {
      if (!(LogManager.getContext(false) instanceof LoggerContext ctx)) {
        return null;
      }
      ConsoleCapture c = new ConsoleCapture(ctx);
      // Started before it is attached, so it accepts events as soon as it is on the root logger.
      c.appender.start();
      // No logger raiz, para receber os eventos de todos os loggers.
      ctx.getConfiguration().getRootLogger().addAppender(c.appender, null, null);
      // Existing loggers only see the added appender after this refresh.
      ctx.updateLoggers();
      return c;
    } catch (LinkageError | RuntimeException e) {
      return null;
    }
  }

  void uninstall() {
    try {
      context.getConfiguration().getRootLogger().removeAppender(NAME);
      context.updateLoggers();
      appender.stop();
    } catch (LinkageError | RuntimeException ignored) {
      // uma falha ao remover o appender não impede encerrar as janelas
    }
    // Windows are closed after the timer stops so that every pending future still completes with
    // the lines it already has. Each close removes itself from the list, and iterating the
    // copy-on-write snapshot makes that allowed.
    timer.shutdownNow();
    for (Window w : windows) {
      w.close();
    }
  }

  /**
   * Roda {@code run} juntando as linhas logadas nesta mesma thread enquanto ele executa.
   */
  <T> Captured<T> during(Supplier<T> run) {
    List<String> got = new ArrayList<>();
    lines.set(got);
    try {
      // The Captured record is built only after run returns; if run throws, the collected lines
      // are dropped.
      return new Captured<>(run.get(), got);
    } finally {
      // Without this, later log calls on a reused thread would keep going into this list.
      lines.remove();
    }
  }

  record Captured<T>(T value, List<String> lines) {}

  /**
   * Segue o console atrás de linhas escritas depois por threads cujo nome contenha {@code plugin};
   * encerra após um silêncio ou ao atingir o teto.
   */
  CompletableFuture<List<String>> later(String plugin) {
    // A plugin whose key is empty never matches any thread, so its window closes after SILENT_MS
    // with an empty list.
    Window w = new Window(key(plugin), System.currentTimeMillis());
    windows.add(w);
    try {
      w.tick =
          timer.scheduleWithFixedDelay(
              () -> {
                long now = System.currentTimeMillis();
                long last = w.lastAt;
                // Example: if no line arrives, the window closes about 1000 ms after opening. If
                // lines arrive at 200 ms and 500 ms, it closes around 800 ms. A steady stream is
                // cut off at 4000 ms. Checks run every 50 ms, so a close can be up to about 50 ms
                // late.
                boolean done = last == 0 ? now - w.openedAt >= SILENT_MS : now - last >= QUIET_MS;
                if (done || now - w.openedAt >= MAX_MS) {
                  w.close();
                }
              },
              50,
              50,
              TimeUnit.MILLISECONDS);
    } catch (RuntimeException e) {
      // This includes rejection after shutdownNow; the future then completes at once with no
      // lines.
      w.close(); // sem agendamento a janela precisa ser fechada agora
    }
    return w.result;
  }

  /**
   * Janela de um comando sem resposta síncrona; recebe as linhas das threads cujo nome casa com a
   * chave do plugin.
   */
  private final class Window {
    final String plugin;
    final long openedAt;
    final List<String> got = new CopyOnWriteArrayList<>(); // chega de outras threads
    final CompletableFuture<List<String>> result = new CompletableFuture<>();
    volatile long lastAt;
    volatile ScheduledFuture<?> tick;

    Window(String plugin, long openedAt) {
      this.plugin = plugin;
      this.openedAt = openedAt;
    }

    void add(String line) {
      // Capped at 50 lines. Past the cap lastAt stops moving, so the window can close on quiet
      // time while output continues.
      if (result.isDone() || got.size() >= 50) {
        return;
      }
      got.add(line);
      lastAt = System.currentTimeMillis();
    }

    /** Chamado pelo {@code tick}, por {@code uninstall} ou quando o agendamento falha. */
    void close() {
      windows.remove(this);
      if (tick != null) {
        tick.cancel(false);
      }
      // Consumers receive an immutable snapshot rather than the live list.
      result.complete(List.copyOf(got));
    }
  }

  private final class Appender extends AbstractAppender {

    Appender() {
      super(NAME, null, null, true, Property.EMPTY_ARRAY);
    }

    @Override
    public void append(LogEvent event) {
      // Lines are stored as formatted text; events without a message are ignored.
      String msg = event.getMessage() == null ? null : event.getMessage().getFormattedMessage();
      if (msg == null) {
        return;
      }
      // Dentro de during: a linha vai para quem chamou.
      List<String> got = lines.get();
      // A line from a thread inside during goes only to that caller and never to windows. It is
      // capped at 50 lines as well.
      if (got != null) {
        if (got.size() < 50) {
          got.add(msg);
        }
        return;
      }
      // Sem janelas abertas, nada a fazer.
      if (windows.isEmpty()) {
        return;
      }
      // Atribuição pelo nome da thread que escreveu a linha.
      String thread = key(event.getThreadName());
      if (thread.isEmpty()) {
        return;
      }
      for (Window w : windows) {
        if (!w.plugin.isEmpty() && thread.contains(w.plugin)) {
          w.add(msg);
        }
      }
    }
  }

  /** Chave de casamento: sem caixa e sem pontuação, que o nome de plugin e o da thread não trazem igual. */
  static String key(String s) {
    // For example, "My_Plugin v2" becomes mypluginv2. Non-ASCII letters are dropped along with
    // punctuation.
    return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
  }
}
