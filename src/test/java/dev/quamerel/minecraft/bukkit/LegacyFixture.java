package dev.quamerel.minecraft.bukkit;

import dev.quamerel.minecraft.stubs.paper.StandInServer;
import dev.quamerel.stubs.quamerel.QuamerelBackend;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * The stand-in server in this JVM running the plug-in from target/classes through its start class,
 * on the legacy path, against the stand-in backend. Intervals are shortened through config.yml.
 */
final class LegacyFixture {

  static final Duration WAIT = Duration.ofSeconds(30);
  private static final Pattern ORDER = Pattern.compile("/checkout/(\\w+)");
  private static final Pattern PIX = Pattern.compile("copy_to_clipboard: ([^}]+)}");

  final QuamerelBackend backend;
  final Path dir;
  StandInServer server;
  Plugin plugin;

  /** A backend on {@code catalog}; with {@code key}, the server starts with a key the backend issued. */
  LegacyFixture(Path dir, Path catalog, boolean key) throws IOException {
    this.dir = dir;
    backend = QuamerelBackend.start(0, catalog);
    Path data = Files.createDirectories(dir.resolve("plugins/Quamerel"));
    Files.writeString(data.resolve("config.yml"), "quamerel:\n  api-url: " + backend.url()
        + "\ndelivery:\n  interval-seconds: 1\n  wait-seconds: 1\npolling:\n  interval-seconds: 3\n");
    if (key) {
      Files.writeString(data.resolve("server.key"), backend.issueKey("Survival"));
    }
    start();
  }

  /**
   * Starts the server on the folder and loads the plug-in. The stand-in offers Paper's members, so
   * on this JVM (21+) the start would take the Paper path: while the plug-in enables,
   * {@code Platform.java()} reads 17.
   */
  void start() throws IOException {
    server = StandInServer.start(dir);
    String java = System.getProperty("java.specification.version");
    System.setProperty("java.specification.version", "17");
    try {
      plugin = server.load(Path.of("target/classes"));
    } finally {
      System.setProperty("java.specification.version", java);
    }
    server.await(0, "Quamerel ativo (bukkit", WAIT);
  }

  void stop() {
    server.stop();
    backend.stop();
  }

  int run(String line) {
    return server.run(line);
  }

  /** The count of lines printed so far, to await what comes after. */
  int mark() {
    return server.output().size();
  }

  String await(int from, String fragment) {
    return server.await(from, fragment, WAIT);
  }

  /** How many lines from {@code from} on contain the fragment. */
  long count(int from, String fragment) {
    return server.output().stream().skip(from).filter(l -> l.contains(fragment)).count();
  }

  /** Runs a console line again and again until it prints a line with the fragment. */
  String until(String line, String fragment) {
    long end = System.nanoTime() + WAIT.toNanos();
    while (true) {
      try {
        return server.await(run(line), fragment, Duration.ofMillis(500));
      } catch (IllegalStateException e) {
        if (System.nanoTime() > end) {
          throw e;
        }
      }
    }
  }

  /** Runs a task on the server's main thread, as the game world would. */
  void onMain(Runnable task) throws Exception {
    CompletableFuture<Void> done = new CompletableFuture<>();
    Bukkit.getScheduler().runTask(plugin, () -> {
      try {
        task.run();
        done.complete(null);
      } catch (RuntimeException e) {
        done.completeExceptionally(e);
      }
    });
    done.get(WAIT.toSeconds(), TimeUnit.SECONDS);
  }

  /** The player buys {@code sku} and gets the payment line; gives the order id and the Pix code. */
  String[] buy(String nick, String sku) {
    String line = await(run("as " + nick + " /comprar " + sku), "@" + nick + " chat: §f§bPix de ");
    return new String[] {find(ORDER, line), find(PIX, line)};
  }

  private static String find(Pattern p, String line) {
    Matcher m = p.matcher(line);
    if (!m.find()) {
      throw new AssertionError(p + " not in " + line);
    }
    return m.group(1);
  }
}
