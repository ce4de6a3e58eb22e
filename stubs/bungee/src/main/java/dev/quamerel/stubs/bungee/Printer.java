// Stands in for the BungeeCord proxy's console and players' chat screens: everything is printed as lines.
package dev.quamerel.stubs.bungee;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

/**
 * Prints each line to standard output and keeps it, so that tests can read and await it.
 *
 * <p>Line formats: {@code [LEVEL] message} for a log record, {@code [console] text} for a message to
 * the console, {@code [<nick>] text} for a message to a player. Colours are dropped; a clickable
 * part is followed by {@code {ACTION value | hover}} (no {@code | hover} without one).
 */
final class Printer {

  private final List<String> lines = new ArrayList<>();

  /** Prints a message to a recipient, one line per line of text. */
  void message(String tag, BaseComponent... parts) {
    for (String line : render(parts).split("\n", -1)) {
      print("[" + tag + "] " + line);
    }
  }

  synchronized void print(String line) {
    System.out.println(line);
    lines.add(line);
    notifyAll();
  }

  synchronized List<String> lines(int from) {
    return new ArrayList<>(lines.subList(Math.min(from, lines.size()), lines.size()));
  }

  synchronized int size() {
    return lines.size();
  }

  /** The first line from index {@code from} on that passes the test, waiting up to the timeout. */
  synchronized String await(int from, Predicate<String> test, long timeoutMillis) {
    long end = System.currentTimeMillis() + timeoutMillis;
    for (int i = from; ; ) {
      for (; i < lines.size(); i++) {
        if (test.test(lines.get(i))) {
          return lines.get(i);
        }
      }
      long left = end - System.currentTimeMillis();
      if (left <= 0) {
        throw new IllegalStateException("No such line in " + timeoutMillis + " ms; printed since: "
            + lines.subList(Math.min(from, lines.size()), lines.size()));
      }
      try {
        wait(left);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new IllegalStateException(e);
      }
    }
  }

  /** The log handler of the proxy's logger (plug-in loggers write through it too). */
  Handler handler() {
    Formatter format = new Formatter() {
      @Override
      public String format(LogRecord record) {
        return formatMessage(record);
      }
    };
    return new Handler() {
      @Override
      public void publish(LogRecord record) {
        for (String line : format.format(record).split("\n", -1)) {
          print("[" + record.getLevel().getName() + "] " + line);
        }
        if (record.getThrown() != null) {
          StringWriter trace = new StringWriter();
          record.getThrown().printStackTrace(new PrintWriter(trace));
          for (String line : trace.toString().split("\\R")) {
            print("[" + record.getLevel().getName() + "] " + line);
          }
        }
      }

      @Override
      public void flush() {
        System.out.flush();
      }

      @Override
      public void close() {
      }
    };
  }

  static String render(BaseComponent... parts) {
    StringBuilder out = new StringBuilder();
    for (BaseComponent part : parts) {
      // A real chat screen keeps colours and makes a part clickable; here toPlainText drops the
      // colours and the click is written out in braces after the text.
      out.append(part.toPlainText());
      ClickEvent click = part.getClickEvent();
      if (click != null) {
        out.append('{').append(click.getAction()).append(' ').append(click.getValue());
        String hover = hover(part.getHoverEvent());
        if (hover != null) {
          out.append(" | ").append(hover);
        }
        out.append('}');
      }
    }
    return out.toString();
  }

  private static String hover(HoverEvent hover) {
    if (hover == null) {
      return null;
    }
    StringBuilder out = new StringBuilder();
    for (Content content : hover.getContents()) {
      if (content instanceof Text text) {
        Object value = text.getValue();
        out.append(value instanceof BaseComponent[] parts ? BaseComponent.toPlainText(parts) : value);
      }
    }
    return out.toString();
  }
}
