package dev.quamerel.minecraft.bukkit;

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

/**
 * Lê, via Log4j2, as linhas que o servidor loga em resposta aos comandos que a gente despacha.
 *
 * - Log4j2 async: captura por thread + intervalo de tempo, fechada depois de um drain.
 * - Síncrono: captura por thread (ThreadLocal) enquanto o comando roda.
 * - Janelas por plugin: linhas de threads cujo nome contém o do plugin, até silêncio ou teto.
 */
final class ConsoleCapture {

    private static final String NAME = "QuamerelCommandReplies";

    /** Janela sem nenhuma linha fecha depois deste tempo. */
    static final long SILENT_MS = 1000;
    /** Silêncio depois da última linha que fecha a janela. */
    static final long QUIET_MS = 300;
    /** Duração máxima de uma janela. */
    static final long MAX_MS = 4000;
    /** Espera pelo flush do Log4j2 async antes de fechar uma captura. */
    static final long DRAIN_MS = 250;

    private final ThreadLocal<List<String>> lines = new ThreadLocal<>();
    private final List<Window> windows = new CopyOnWriteArrayList<>();
    /**
     * Runs on one daemon thread, so it never keeps the JVM alive, and drains and window ticks run
     * one at a time.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Quamerel-respostas");
        t.setDaemon(true);
        return t;
    });
    private final Appender appender = new Appender();
    private final LoggerContext context;
    /** Log4j2 async, detectado pelo nome das classes do contexto e do root logger. */
    final boolean async;
    /** Capturas em andamento no modo async: thread + intervalo de tempo. */
    private final List<Span> spans = new CopyOnWriteArrayList<>();
    /** Fim da última captura async; a próxima só começa depois dele. */
    private long lastTo;

    private ConsoleCapture(LoggerContext context) {
        this.context = context;
        boolean detected;
        try {
            // Detection goes by class name only; any failure here leaves the synchronous mode.
            detected = context.getClass().getName().contains("Async")
                    || context.getConfiguration().getRootLogger().getClass().getName().contains("Async");
        } catch (LinkageError | RuntimeException ignored) {
            detected = false;
        }
        async = detected;
    }

    private static final class Span {
        final String thread;
        final long from;
        /**
         * MAX_VALUE keeps the interval open while `run` executes. It is volatile because the
         * appender reads it on the logging thread.
         */
        volatile long to = Long.MAX_VALUE;
        final List<String> got = new CopyOnWriteArrayList<>();

        Span(String thread, long from) {
            this.thread = thread;
            this.from = from;
        }
    }

    /** Null se o servidor não usa Log4j2 core ou se a instalação falhar. */
    static ConsoleCapture install() {
        try {
            Object context = LogManager.getContext(false);
            if (!(context instanceof LoggerContext)) {
                return null;
            }
            LoggerContext ctx = (LoggerContext) context;
            ConsoleCapture c = new ConsoleCapture(ctx);
            c.appender.start();
            // Attached to the root logger with no level or filter. `updateLoggers` makes existing
            // loggers pick up the change.
            ctx.getConfiguration().getRootLogger().addAppender(c.appender, null, null);
            ctx.updateLoggers();
            return c;
        } catch (LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    void uninstall() {
        try {
            // Removed by NAME. Failures are ignored so the timer shutdown and window closing below
            // still run.
            context.getConfiguration().getRootLogger().removeAppender(NAME);
            context.updateLoggers();
            appender.stop();
        } catch (LinkageError | RuntimeException ignored) {
        }
        // A drain already scheduled still runs and completes its future; window ticks stop.
        timer.shutdown();
        // Completes each open window's future with the lines collected so far.
        for (Window w : windows) {
            w.close();
        }
    }

    /**
     * Roda {@code run} capturando as linhas logadas enquanto isso.
     * @param <T> tipo do valor devolvido por {@code run}
     */
    <T> Captured<T> during(Supplier<T> run) {
        if (async) {
            /* Começa só depois do fim da última captura, para os intervalos não se sobreporem. */
            long from;
            // Busy-waits until the clock passes the end of the previous capture, so a new span's
            // `from` is always greater than the last `to`. For example, with `lastTo` = 1000 this
            // loops until the clock reads 1001, and one event can then never land in two
            // consecutive spans.
            for (from = System.currentTimeMillis(); from <= lastTo; from = System.currentTimeMillis()) {
                Thread.yield();
            }
            Span span = new Span(Thread.currentThread().getName(), from);
            spans.add(span);
            try {
                // In async mode the returned lines are the live `span.got`. It can keep growing
                // after this returns, until `drained` removes the span.
                return new Captured<>(run.get(), span.got, span);
            } finally {
                // Runs even when `run` throws, so later events from this thread fall outside the
                // span's interval.
                long to = System.currentTimeMillis();
                span.to = to;
                lastTo = to;
            }
        }
        List<String> got = new ArrayList<>();
        // Only events logged on this same thread reach the list; output from other threads is not
        // captured in this mode.
        lines.set(got);
        try {
            return new Captured<>(run.get(), got, null);
        } finally {
            // Uses remove rather than set(null), so no list stays attached to a reused thread.
            lines.remove();
        }
    }

    /**
     * Linhas da captura. No modo async espera o drain do Log4j2 antes de fechar o span.
     */
    CompletableFuture<List<String>> drained(Captured<?> c) {
        CompletableFuture<List<String>> out = new CompletableFuture<>();
        Span span = c.span;
        if (span == null) {
            out.complete(new ArrayList<>(c.lines()));
            return out;
        }
        try {
            // The delay of DRAIN_MS lets the async logger deliver events stamped inside the span
            // before the span is dropped from `spans`. Events delivered after this are no longer
            // matched.
            timer.schedule(() -> {
                spans.remove(span);
                out.complete(new ArrayList<>(span.got));
            }, DRAIN_MS, TimeUnit.MILLISECONDS);
        } catch (RuntimeException ignored) {
            /* Executor fechado: segue com o que já tiver, sem drain. */
            spans.remove(span);
            out.complete(new ArrayList<>(span.got));
        }
        return out;
    }

    static final class Captured<T> {
        private final T value;
        private final List<String> lines;
        /** Span da captura async; null no modo síncrono. */
        final Span span;

        Captured(T value, List<String> lines, Span span) {
            this.value = value;
            this.lines = lines;
            this.span = span;
        }

        T value() {
            return value;
        }

        List<String> lines() {
            return lines;
        }
    }

    /**
     * Linhas logadas depois por threads cujo nome contém o do plugin, até silêncio ou teto.
     */
    CompletableFuture<List<String>> later(String plugin) {
        Window w = new Window(key(plugin), System.currentTimeMillis());
        windows.add(w);
        try {
            w.tick = timer.scheduleWithFixedDelay(() -> {
                long now = System.currentTimeMillis();
                long last = w.lastAt;
                // With no line yet, the window closes SILENT_MS after opening; after a line, it
                // closes QUIET_MS after the last one. MAX_MS caps it either way. Example: opened
                // at 0 with lines at 200 and 900, it closes near 1200. With a line every 100 ms it
                // closes at 4000. The 50 ms tick can delay closing by up to one period.
                boolean done = last == 0 ? now - w.openedAt >= SILENT_MS : now - last >= QUIET_MS;
                if (done || now - w.openedAt >= MAX_MS) {
                    w.close();
                }
            }, 50, 50, TimeUnit.MILLISECONDS);
        } catch (RuntimeException ignored) {
            /* Scheduler indisponível: fecha agora, sem janela. */
            w.close();
        }
        return w.result;
    }

    /** Nome normalizado: minúsculas, só letras e dígitos. */
    static String key(String name) {
        // Example: "My-Plugin_2" gives "myplugin2". Null gives "".
        return name == null ? "" : name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    private final class Window {
        final String plugin;
        final long openedAt;
        final List<String> got = new CopyOnWriteArrayList<>();
        final CompletableFuture<List<String>> result = new CompletableFuture<>();
        volatile long lastAt;
        volatile ScheduledFuture<?> tick;

        Window(String plugin, long openedAt) {
            this.plugin = plugin;
            this.openedAt = openedAt;
        }

        void add(String line) {
            // Lines are ignored once the window is closed or holds 50. `lastAt` only moves on
            // accepted lines, so a full window closes after QUIET_MS.
            if (result.isDone() || got.size() >= 50) {
                return;
            }
            got.add(line);
            lastAt = System.currentTimeMillis();
        }

        void close() {
            // Can run twice, from the tick and from uninstall. Completing an already completed
            // future has no effect, so the first result stands.
            windows.remove(this);
            if (tick != null) {
                tick.cancel(false);
            }
            result.complete(new ArrayList<>(got));
        }
    }

    /** Só lê as linhas; não bloqueia nem descarta nada. */
    private final class Appender extends AbstractAppender {

        Appender() {
            // The last argument is ignoreExceptions = true, so Log4j2 does not pass this
            // appender's exceptions on to the code that logged.
            super(NAME, null, null, true);
        }

        @Override
        public void append(LogEvent event) {
            // Events with no message, or with a null formatted message, are skipped.
            String msg = event.getMessage() == null ? null : event.getMessage().getFormattedMessage();
            if (msg == null) {
                return;
            }
            List<String> got = lines.get();
            if (got != null) {
                // Caps a synchronous capture at 50 lines; extra lines are dropped silently. The
                // return keeps a line captured here out of spans and windows.
                if (got.size() < 50) {
                    got.add(msg);
                }
                return;
            }
            if (!spans.isEmpty()) {
                String name = event.getThreadName();
                long at = ConsoleCapture.timeOf(event);
                for (Span sp : spans) {
                    // Matches by thread name and event time, with both ends inclusive. Each span
                    // is capped at 50 lines.
                    if (sp.thread.equals(name) && at >= sp.from && at <= sp.to && sp.got.size() < 50) {
                        sp.got.add(msg);
                    }
                }
            }
            if (windows.isEmpty()) {
                return;
            }
            String thread = key(event.getThreadName());
            if (thread.isEmpty()) {
                return;
            }
            for (Window w : windows) {
                // An empty key would match every thread name, so such windows get nothing. Both
                // sides go through `key`, so case and punctuation in thread names don't matter.
                if (!w.plugin.isEmpty() && thread.contains(w.plugin)) {
                    w.add(msg);
                }
            }
        }
    }

    /** Tempo do evento; relógio atual se o Log4j não tiver getTimeMillis. */
    private static long timeOf(LogEvent event) {
        try {
            return event.getTimeMillis();
        } catch (LinkageError ignored) {
            return System.currentTimeMillis();
        }
    }
}
