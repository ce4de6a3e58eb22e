/*
 * Test harness that boots an in-process server with the plugin loaded from target/classes, pointed
 * at a QuamerelBackend, and drives it through console lines. Tests issue lines with run, whose
 * return is the output index to wait from. They check results with await, count and until against
 * the captured output. onMain runs code on the server thread, and buy and acks wrap common
 * purchase and delivery checks.
 */
package dev.quamerel.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.quamerel.minecraft.paper.LatePlugin;
import dev.quamerel.minecraft.stubs.paper.StandInServer;
import dev.quamerel.stubs.quamerel.QuamerelBackend;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.plugin.Plugin;

/**
 * The stand-in server in this JVM running the plug-in from target/classes through its start class,
 * against the stand-in backend, on the Paper path or the legacy one. Intervals are shortened through
 * config.yml.
 */
public final class ServerFixture {

  /**
   * Upper bound for every wait in the fixture, including onMain, until, acks and each await.
   */
  public static final Duration WAIT = Duration.ofSeconds(30);
  /**
   * Group 1 is the clipboard text up to the next '}', and group 2 is the word after /checkout/.
   * buy returns them as the Pix code and the order id.
   */
  private static final Pattern PIX = Pattern.compile("copy_to_clipboard: ([^}]+)}.*/checkout/(\\w+)}");

  public final QuamerelBackend backend;
  public final Path dir;
  private final boolean legacy;
  public StandInServer server;
  public Plugin plugin;

  /** With {@code key}, the server starts with a key the backend issued; else it pairs. */
  public ServerFixture(Path dir, QuamerelBackend backend, boolean key, boolean legacy) throws IOException {
    this.dir = dir;
    this.backend = backend;
    this.legacy = legacy;
    // The plugin folder and config are written before the server starts, so the first load already
    // reads the short intervals.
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
   * on this JVM (21+) the start takes the Paper path; for the legacy one {@code Platform.java()}
   * reads 17 while the plug-in enables.
   */
  public void start() throws IOException {
    server = StandInServer.start(dir);
    // The real value is saved so it can be put back. The system property is JVM-wide and would
    // otherwise leak into later tests.
    String java = System.getProperty("java.specification.version");
    if (legacy) {
      System.setProperty("java.specification.version", "17");
    }
    try {
      plugin = server.load(Path.of("target/classes"));
    } finally {
      System.setProperty("java.specification.version", java);
    }
    // Waits from the first line for the ready message, which differs between the legacy and Paper
    // paths.
    server.await(0, legacy ? "Quamerel ativo (bukkit" : "Quamerel ativo. Pix abertos", WAIT);
  }

  /** Loads {@link LatePlugin}, whose commands answer late ({@code atrasado}) or throw ({@code quebrado}). */
  public void loadLate() throws IOException {
    Path late = Files.createDirectories(dir.resolve("late"));
    // Declares the two commands under a plugin named Atrasado, with LatePlugin as the main class.
    Files.writeString(late.resolve("plugin.yml"), "name: Atrasado\nversion: 1\nmain: "
        + LatePlugin.class.getName() + "\ncommands:\n  atrasado: {}\n  quebrado: {}\n");
    server.load(late);
  }

  /** Hands the player a map that {@code renderer} alone draws, and renders it as they see it. */
  public String render(String nick, Function<UUID, MapRenderer> renderer) throws Exception {
    onMain(() -> {
      Player p = Bukkit.getServer().getPlayerExact(nick);
      MapView view = Bukkit.createMap(p.getWorld());
      // Existing renderers are removed so the image holds only what the given renderer draws.
      view.getRenderers().forEach(view::removeRenderer);
      // The renderer is built for the holder's UUID, so it can draw per player.
      view.addRenderer(renderer.apply(p.getUniqueId()));
      ItemStack map = new ItemStack(Material.FILLED_MAP);
      MapMeta meta = (MapMeta) map.getItemMeta();
      meta.setMapView(view);
      map.setItemMeta(meta);
      p.getInventory().setItemInMainHand(map);
      return null;
    });
    // The map and inventory work runs on the main thread. The console map command then writes
    // nick.png, and its confirmation line is returned.
    return await(run("map " + nick + " " + nick + ".png"), "Rendered map #");
  }

  public void stop() {
    server.stop();
    backend.stop();
  }

  public int run(String line) {
    return server.run(line);
  }

  /** The count of lines printed so far, to await what comes after. */
  public int mark() {
    return server.output().size();
  }

  public String await(int from, String fragment) {
    return server.await(from, fragment, WAIT);
  }

  /** How many lines from {@code from} on contain the fragment. */
  public long count(int from, String fragment) {
    // Scans the output already printed, from index from on. Unlike await, it never waits.
    return server.output().stream().skip(from).filter(l -> l.contains(fragment)).count();
  }

  /** Runs a console line again and again until it prints a line with the fragment. */
  public String until(String line, String fragment) {
    long end = System.nanoTime() + WAIT.toNanos();
    while (true) {
      try {
        // Each attempt runs the line again and waits half a second from that run's mark. An
        // IllegalStateException from await counts as not yet, and it is rethrown only once WAIT
        // has passed.
        return server.await(run(line), fragment, Duration.ofMillis(500));
      } catch (IllegalStateException e) {
        if (System.nanoTime() > end) {
          throw e;
        }
      }
    }
  }

  /** Works on the server's main thread, as the game would. */
  public <T> T onMain(Supplier<T> work) throws Exception {
    CompletableFuture<T> done = new CompletableFuture<>();
    // The supplier runs in a scheduler task. Its value or RuntimeException completes the future
    // read below.
    Bukkit.getScheduler().runTask(plugin, () -> {
      try {
        done.complete(work.get());
      } catch (RuntimeException e) {
        done.completeExceptionally(e);
      }
    });
    // Blocks the test thread for up to WAIT. A timeout surfaces as TimeoutException, and a failure
    // inside work surfaces as ExecutionException.
    return done.get(WAIT.toSeconds(), TimeUnit.SECONDS);
  }

  /** The player joins and buys {@code sku}; gives the order id and the Pix code. */
  public String[] buy(String nick, String sku) {
    // Joining first puts the player online for the as line.
    run("join " + nick);
    // Awaits the first line after the purchase that holds a clipboard click, which must be the Pix
    // message in that player's chat.
    String line = await(run("as " + nick + " /comprar " + sku), "{click copy_to_clipboard: ");
    Matcher m = PIX.matcher(line);
    if (!line.startsWith("@" + nick + " chat: ") || !m.find()) {
      throw new AssertionError("no Pix line for " + nick);
    }
    // Order id first, then the Pix code.
    return new String[] {m.group(2), m.group(1)};
  }

  /** The acks the backend got whose {@code field} is {@code value}, once there is one. */
  public List<JsonObject> acks(String field, String value) throws InterruptedException {
    // Polls the backend state every 100 ms. The first non-empty match is returned, and after WAIT
    // an empty list comes back instead of a failure.
    long end = System.nanoTime() + WAIT.toNanos();
    while (true) {
      List<JsonObject> got = new ArrayList<>();
      for (JsonElement a : JsonParser.parseString(backend.state()).getAsJsonObject().getAsJsonArray("acks")) {
        // An ack without field throws NullPointerException here.
        if (a.getAsJsonObject().get(field).getAsString().equals(value)) {
          got.add(a.getAsJsonObject());
        }
      }
      if (!got.isEmpty() || System.nanoTime() > end) {
        return got;
      }
      Thread.sleep(100);
    }
  }
}
