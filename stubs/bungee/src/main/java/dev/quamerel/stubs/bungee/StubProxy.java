// Stands in for the BungeeCord proxy: a ProxyServer around the real PluginManager, with a console.
package dev.quamerel.stubs.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * A proxy with no network: the real {@link PluginManager} finds, loads and enables
 * {@code plugins/*.jar} by their {@code bungee.yml}; players are console players. Run
 * {@code java -jar bungee-proxy.jar} in the proxy's folder and type console lines:
 * <ul>
 *   <li>{@code join <nick>} / {@code quit <nick>}: a player logs in (PostLoginEvent) / leaves;</li>
 *   <li>{@code as <nick> <line>}: the player types it ({@code /command} or chat);</li>
 *   <li>{@code tab <nick> <partial line>}: prints the player's tab completions;</li>
 *   <li>{@code alert <text>}: the proxy's own command, to every player; {@code stop};</li>
 *   <li>anything else: a command run from the console.</li>
 * </ul>
 * Output lines ({@link Printer}): {@code [LEVEL] log message}, {@code [console] text},
 * {@code [<nick>] text} with each clickable part followed by {@code {ACTION value | hover}}, and
 * {@code [<nick>] (tab) a, b} for completions.
 *
 * <p>In-process, for tests (one proxy per JVM, as {@link ProxyServer#setInstance} allows):
 * <pre>
 * StubProxy proxy = StubProxy.start(folder, Path.of("target/classes")); // or a plug-in jar
 * int from = proxy.run("join Steve");               // index of the first line printed by it
 * proxy.run("as Steve /comprar");
 * String line = proxy.await(from, "{RUN_COMMAND", Duration.ofSeconds(5)); // or fails
 * List&lt;String&gt; all = proxy.lines(0);
 * proxy.stop();
 * </pre>
 */
public final class StubProxy extends ProxyServer {

  private final Path folder;
  private final Printer printer = new Printer();
  private final Logger logger = Logger.getLogger("BungeeCord");
  private final ConsoleSender console = new ConsoleSender(printer);
  private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
  private final PluginManager pluginManager;
  private volatile boolean stopped;

  private StubProxy(Path folder) {
    this.folder = folder;
    logger.setUseParentHandlers(false);
    logger.addHandler(printer.handler());
    setInstance(this);
    pluginManager = new PluginManager(this);
    pluginManager.registerCommand(null, new AlertCommand(this));
  }

  /**
   * Starts a proxy in {@code folder}: copies each given plug-in (a jar, or a classes directory
   * holding {@code bungee.yml}, packed into a jar) into {@code plugins/}, then loads and enables
   * every {@code plugins/*.jar}.
   */
  public static StubProxy start(Path folder, Path... plugins) throws IOException {
    Path dir = Files.createDirectories(folder.resolve("plugins"));
    for (Path plugin : plugins) {
      Path jar = dir.resolve(Files.isDirectory(plugin) ? plugin.getFileName() + ".jar" : plugin.getFileName().toString());
      if (Files.isDirectory(plugin)) {
        pack(plugin, jar);
      } else {
        Files.copy(plugin, jar, StandardCopyOption.REPLACE_EXISTING);
      }
    }
    StubProxy proxy = new StubProxy(folder);
    proxy.pluginManager.detectPlugins(dir.toFile());
    proxy.pluginManager.loadPlugins();
    proxy.pluginManager.enablePlugins();
    proxy.logger.info("Stand-in proxy ready with " + proxy.pluginManager.getPlugins().size() + " plug-in(s)");
    return proxy;
  }

  public static void main(String[] args) throws IOException {
    StubProxy proxy = start(Path.of("").toAbsolutePath());
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; !proxy.stopped && (line = in.readLine()) != null; ) {
      proxy.run(line);
    }
    proxy.stop();
    System.exit(0);
  }

  /** Runs a console line; returns the index of the first line it may print. */
  public int run(String line) {
    int from = printer.size();
    String[] words = line.strip().split(" ", 3);
    try {
      switch (words[0]) {
        case "" -> { }
        case "join" -> join(words[1]);
        case "quit" -> quit(player(words[1]));
        case "as" -> as(player(words[1]), words[2]);
        case "tab" -> tab(player(words[1]), line.stripLeading().split(" ", 3)[2]);
        case "stop" -> stop();
        default -> {
          if (!pluginManager.dispatchCommand(console, line.strip())) {
            console.sendMessage("§cCommand not found: " + words[0]);
          }
        }
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      console.sendMessage("§cUsage: join|quit <nick>, as <nick> <line>, tab <nick> <partial line>");
    } catch (IllegalArgumentException e) {
      console.sendMessage("§c" + e.getMessage());
    }
    return from;
  }

  /** The printed lines from index {@code from} on. */
  public List<String> lines(int from) {
    return printer.lines(from);
  }

  /** The first line from index {@code from} on containing {@code fragment}; fails after the timeout. */
  public String await(int from, String fragment, Duration timeout) {
    return printer.await(from, line -> line.contains(fragment), timeout.toMillis());
  }

  private void join(String name) {
    if (players.containsKey(name.toLowerCase(Locale.ROOT))) {
      throw new IllegalArgumentException(name + " is already online");
    }
    ProxiedPlayer player = StubPlayer.create(name, printer);
    players.put(name.toLowerCase(Locale.ROOT), player);
    logger.info(name + " joined");
    // Only PostLoginEvent fires, with no target server and a callback that does nothing; a real
    // login fires PreLoginEvent and LoginEvent first and then connects the player to a server.
    pluginManager.callEvent(new PostLoginEvent(player, null, (event, error) -> { }));
  }

  private void quit(ProxiedPlayer player) {
    // No PlayerDisconnectEvent is fired, unlike a real disconnect, so listeners never hear that
    // the player left.
    players.remove(player.getName().toLowerCase(Locale.ROOT));
    StubPlayer.of(player).connected = false;
    logger.info(player.getName() + " left");
  }

  private void as(ProxiedPlayer player, String text) {
    if (!text.startsWith("/")) {
      logger.info("<" + player.getName() + "> " + text);
    } else if (!pluginManager.dispatchCommand(player, text.substring(1))) {
      player.sendMessage(TextComponent.fromLegacyText("§cUnknown command: " + text.split(" ")[0]));
    }
  }

  private void tab(ProxiedPlayer player, String partial) {
    List<String> out = new ArrayList<>();
    pluginManager.dispatchCommand(player, partial.startsWith("/") ? partial.substring(1) : partial, out);
    printer.print("[" + player.getName() + "] (tab) " + String.join(", ", out));
  }

  private ProxiedPlayer player(String name) {
    ProxiedPlayer player = getPlayer(name);
    if (player == null) {
      throw new IllegalArgumentException("No player online named " + name);
    }
    return player;
  }

  /** Packs a classes directory into a plug-in jar. */
  private static void pack(Path classes, Path jar) throws IOException {
    try (OutputStream file = Files.newOutputStream(jar);
        JarOutputStream out = new JarOutputStream(file);
        Stream<Path> files = Files.walk(classes)) {
      for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
        out.putNextEntry(new JarEntry(classes.relativize(f).toString().replace(File.separatorChar, '/')));
        Files.copy(f, out);
        out.closeEntry();
      }
    }
  }

  /** Disables the plug-ins, last loaded first, and closes their class loaders. */
  @Override
  public synchronized void stop() {
    if (stopped) {
      return;
    }
    // Players are neither kicked nor told, where BungeeCord's stop disconnects each of them with
    // the reason.
    stopped = true;
    List<Plugin> loaded = new ArrayList<>(pluginManager.getPlugins());
    Collections.reverse(loaded);
    for (Plugin plugin : loaded) {
      try {
        plugin.onDisable();
      } catch (RuntimeException e) {
        logger.log(Level.WARNING, "Error disabling " + plugin.getDescription().getName(), e);
      }
      pluginManager.unregisterCommands(plugin);
      pluginManager.unregisterListeners(plugin);
      try {
        ((URLClassLoader) plugin.getClass().getClassLoader()).close();
      } catch (IOException e) {
        logger.warning("Error closing " + plugin.getDescription().getName() + ": " + e);
      }
    }
    logger.info("Stand-in proxy stopped");
  }

  @Override
  public void stop(String reason) {
    // The reason is ignored; BungeeCord shows it to the players it disconnects.
    stop();
  }

  @Override
  public String getName() {
    return "BungeeCord";
  }

  @Override
  public String getVersion() {
    return "1.21-R0.4 stand-in";
  }

  @Override
  public String getTranslation(String name, Object... args) {
    // Only no_permission has a text; any other key comes back as the key itself with its arguments
    // dropped, where BungeeCord looks keys up in its message bundle and fills the arguments in.
    return name.equals("no_permission") ? "§cYou do not have permission to run this command." : name;
  }

  @Override
  public Logger getLogger() {
    return logger;
  }

  @Override
  public Collection<ProxiedPlayer> getPlayers() {
    return List.copyOf(players.values());
  }

  @Override
  public ProxiedPlayer getPlayer(String name) {
    return players.get(name.toLowerCase(Locale.ROOT));
  }

  @Override
  public ProxiedPlayer getPlayer(UUID uuid) {
    return players.values().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
  }

  @Override
  public PluginManager getPluginManager() {
    return pluginManager;
  }

  @Override
  public CommandSender getConsole() {
    return console;
  }

  @Override
  public File getPluginsFolder() {
    return folder.resolve("plugins").toFile();
  }

  @Override
  public int getOnlineCount() {
    return players.size();
  }

  @Override
  public void broadcast(String message) {
    broadcast(TextComponent.fromLegacyText(message));
  }

  @Override
  public void broadcast(BaseComponent... message) {
    // BungeeCord sends a broadcast to its console sender; here it goes to the logger as plain text
    // with click markers, so it prints as an INFO line, not a console line.
    logger.info(Printer.render(message));
    for (ProxiedPlayer player : getPlayers()) {
      player.sendMessage(message);
    }
  }

  @Override
  public void broadcast(BaseComponent message) {
    broadcast(new BaseComponent[] {message});
  }

  @Override
  public Collection<String> getDisabledCommands() {
    return Collections.emptySet();
  }

  /** Only {@code isLogCommands} (false) is answered. */
  @Override
  public ProxyConfig getConfig() {
    return (ProxyConfig) Proxy.newProxyInstance(ProxyConfig.class.getClassLoader(),
        new Class<?>[] {ProxyConfig.class}, (self, method, args) -> {
          if (method.getName().equals("isLogCommands")) {
            return false;
          }
          throw new UnsupportedOperationException(method.getName());
        });
  }

  // Members that nothing here calls.

  @Override
  public Map<String, ServerInfo> getServers() {
    throw new UnsupportedOperationException();
  }

  @Override
  public ServerInfo getServerInfo(String name) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ConfigurationAdapter getConfigurationAdapter() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setConfigurationAdapter(ConfigurationAdapter adapter) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ReconnectHandler getReconnectHandler() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setReconnectHandler(ReconnectHandler handler) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void registerChannel(String channel) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void unregisterChannel(String channel) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Collection<String> getChannels() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getGameVersion() {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getProtocolVersion() {
    throw new UnsupportedOperationException();
  }

  @Override
  public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
    throw new UnsupportedOperationException();
  }

  @Override
  public TaskScheduler getScheduler() {
    // A plug-in that asks for the scheduler gets an exception here; BungeeCord returns its task
    // scheduler.
    throw new UnsupportedOperationException();
  }

  @Override
  public Collection<ProxiedPlayer> matchPlayer(String partialName) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Title createTitle() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Unsafe unsafe() {
    throw new UnsupportedOperationException();
  }
}
