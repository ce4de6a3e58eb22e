// Stand-in for the Paper server's console: log4j-core output, the JUL bridge, console senders, printed lines.
package dev.quamerel.minecraft.stubs.paper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;

/**
 * Every line the server prints: log lines {@code [LEVEL] [Logger] message} (no logger tag for the
 * server's own "Minecraft" logger) and player lines {@code @nick kind: payload}.
 */
final class Console {

    private static final String APPENDER = "StandInConsole";
    private static final List<NamedTextColor> COLORS = List.of(NamedTextColor.BLACK, NamedTextColor.DARK_BLUE,
            NamedTextColor.DARK_GREEN, NamedTextColor.DARK_AQUA, NamedTextColor.DARK_RED, NamedTextColor.DARK_PURPLE,
            NamedTextColor.GOLD, NamedTextColor.GRAY, NamedTextColor.DARK_GRAY, NamedTextColor.BLUE,
            NamedTextColor.GREEN, NamedTextColor.AQUA, NamedTextColor.RED, NamedTextColor.LIGHT_PURPLE,
            NamedTextColor.YELLOW, NamedTextColor.WHITE);

    private final List<String> lines = new ArrayList<>();
    private final org.apache.logging.log4j.Logger log4j = LogManager.getLogger("Minecraft");
    private final LoggerContext context = (LoggerContext) LogManager.getContext(false);
    private final AbstractAppender appender = new AbstractAppender(APPENDER, null, null, true, Property.EMPTY_ARRAY) {
        @Override
        public void append(LogEvent event) {
            String logger = event.getLoggerName();
            String tag = logger == null || logger.isEmpty() || logger.equals("Minecraft") ? "" : "[" + logger + "] ";
            StringBuilder text = new StringBuilder(event.getMessage().getFormattedMessage());
            if (event.getThrown() != null) {
                StringWriter trace = new StringWriter();
                event.getThrown().printStackTrace(new PrintWriter(trace));
                text.append('\n').append(trace.toString().stripTrailing());
            }
            for (String line : text.toString().split("\n")) print("[" + event.getLevel() + "] " + tag + line);
        }
    };
    private final Handler bridge = new Handler() {
        private final SimpleFormatter format = new SimpleFormatter();

        @Override
        public void publish(LogRecord r) {
            int v = r.getLevel().intValue();
            // Every level below INFO becomes DEBUG here, whereas log4j's JUL bridge maps FINER and
            // FINEST to TRACE; with the root logger at INFO, neither level is printed either way.
            Level level = v >= 1000 ? Level.ERROR : v >= 900 ? Level.WARN : v >= 800 ? Level.INFO : Level.DEBUG;
            String name = r.getLoggerName() == null ? "" : r.getLoggerName();
            LogManager.getLogger(name).log(level, format.formatMessage(r), r.getThrown());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    private Handler[] julHandlers;

    /** Plug-in JUL loggers go to log4j-core, whose root logger prints here, at INFO. */
    void install() {
        LoggerConfig root = context.getConfiguration().getRootLogger();
        for (String name : new ArrayList<>(root.getAppenders().keySet())) root.removeAppender(name);
        appender.start();
        root.addAppender(appender, null, null);
        root.setLevel(Level.INFO);
        context.updateLoggers();
        java.util.logging.Logger jul = java.util.logging.Logger.getLogger("");
        julHandlers = jul.getHandlers();
        for (Handler h : julHandlers) jul.removeHandler(h);
        jul.addHandler(bridge);
        jul.setLevel(java.util.logging.Level.INFO);
    }

    void uninstall() {
        java.util.logging.Logger jul = java.util.logging.Logger.getLogger("");
        jul.removeHandler(bridge);
        for (Handler h : julHandlers) jul.addHandler(h);
        context.getConfiguration().getRootLogger().removeAppender(APPENDER);
        context.updateLoggers();
        appender.stop();
    }

    void print(String line) {
        synchronized (lines) {
            lines.add(line);
            lines.notifyAll();
            System.out.println(line);
        }
    }

    void player(String nick, String kind, String payload) {
        for (String line : payload.split("\n", -1)) print("@" + nick + " " + kind + ": " + line);
    }

    int mark() {
        synchronized (lines) {
            return lines.size();
        }
    }

    List<String> output() {
        synchronized (lines) {
            return List.copyOf(lines);
        }
    }

    String await(int from, String fragment, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (lines) {
            for (int i = Math.max(0, from); ; ) {
                while (i < lines.size()) {
                    String line = lines.get(i++);
                    if (line.contains(fragment)) return line;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                lines.wait(left);
            }
        }
    }

    void info(String message) {
        log4j.info(message);
    }

    // ---- text: legacy § codes, with {click action: value} and {hover: text} after the parts that carry them

    static String text(Component c, boolean events) {
        StringBuilder sb = new StringBuilder();
        walk(c, Style.empty(), sb, new String[] {""}, events);
        return sb.toString();
    }

    private static void walk(Component c, Style parent, StringBuilder sb, String[] last, boolean events) {
        Style style = c.style().merge(parent, Style.Merge.Strategy.IF_ABSENT_ON_TARGET);
        // A translatable part prints its key and drops its arguments, whereas Paper's console
        // prints the translated text.
        String content = c instanceof TextComponent t ? t.content() : c instanceof TranslatableComponent t ? t.key() : "";
        if (!content.isEmpty()) {
            String codes = codes(style);
            if (!codes.equals(last[0])) sb.append(last[0].isEmpty() ? "" : "\u00a7r").append(codes);
            last[0] = codes;
            sb.append(content);
        }
        for (Component child : c.children()) walk(child, style, sb, last, events);
        if (!events) return;
        ClickEvent click = c.clickEvent();
        if (click != null) sb.append("{click ").append(click.action()).append(": ").append(click.value()).append('}');
        HoverEvent<?> hover = c.hoverEvent();
        if (hover != null && hover.value() instanceof Component shown) {
            sb.append("{hover: ").append(PlainTextComponentSerializer.plainText().serialize(shown)).append('}');
        }
    }

    private static String codes(Style style) {
        StringBuilder sb = new StringBuilder();
        if (style.color() != null) {
            sb.append('\u00a7').append("0123456789abcdef".charAt(COLORS.indexOf(NamedTextColor.nearestTo(style.color()))));
        }
        String marks = "klmno";
        TextDecoration[] order = {TextDecoration.OBFUSCATED, TextDecoration.BOLD, TextDecoration.STRIKETHROUGH,
            TextDecoration.UNDERLINED, TextDecoration.ITALIC};
        for (int i = 0; i < order.length; i++) {
            if (style.decoration(order[i]) == TextDecoration.State.TRUE) sb.append('\u00a7').append(marks.charAt(i));
        }
        return sb.toString();
    }

    static String text(BaseComponent... parts) {
        StringBuilder sb = new StringBuilder();
        for (BaseComponent part : parts) {
            sb.append(part.toLegacyText());
            if (part.getClickEvent() != null) {
                sb.append("{click ").append(part.getClickEvent().getAction().name().toLowerCase(Locale.ROOT))
                        .append(": ").append(part.getClickEvent().getValue()).append('}');
            }
            if (part.getHoverEvent() != null) {
                for (Content content : part.getHoverEvent().getContents()) {
                    if (!(content instanceof Text text)) continue;
                    Object v = text.getValue();
                    sb.append("{hover: ").append(v instanceof BaseComponent[] shown ? BaseComponent.toPlainText(shown) : v)
                            .append('}');
                }
            }
        }
        return sb.toString();
    }

    // ---- senders

    /** The console: what it is sent is logged through log4j. */
    final class ConsoleSender implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            info(message);
        }

        @Override
        public void sendMessage(Component message) {
            info(text(message, false));
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean isOp() {
            return true;
        }
    }

    /** Paper's {@code createCommandSender}: an operator whose feedback goes to the consumer. */
    static CommandSender feedback(Consumer<? super Component> feedback) {
        return new CommandSender() {
            @Override
            public void sendMessage(String message) {
                feedback.accept(Component.text(message));
            }

            @Override
            public void sendMessage(Component message) {
                feedback.accept(message);
            }

            @Override
            public String getName() {
                return "Server";
            }

            @Override
            public boolean isOp() {
                return true;
            }
        };
    }
}
