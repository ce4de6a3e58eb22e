// Stand-in for the Paper/Bukkit server: a console server that runs plugins/*.jar, and its in-process API.
package dev.quamerel.minecraft.stubs.paper;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * A plain stand-in for a Paper server, run in a folder: it loads {@code plugins/*.jar}, keeps
 * {@code players.yml} (inventories) and {@code maps.yml} (map ids) there, and reads console lines.
 *
 * <p>Console lines: {@code join <nick> [op]}, {@code quit <nick>}, {@code as <nick> <command line>},
 * {@code tab <nick> <partial line>}, {@code inv <nick>}, {@code click <nick> <raw slot>
 * [left|right|shift|number <hotbar slot 0-8>]}, {@code drop <nick>}, {@code die <nick>},
 * {@code respawn <nick>}, {@code map <nick> <file.png>}, {@code stop}; anything else is a command
 * run by the console (plug-in commands, and the game's {@code give} and {@code say}).
 *
 * <p>Printed lines: log lines {@code [LEVEL] [Logger] message}, the server's own without the
 * logger; what a player is shown, {@code @nick kind: payload}, kind one of {@code chat title sound
 * bossbar particle firework damage drop open close inv tab}. Text is legacy § codes, followed by
 * {@code {click action: value}} and {@code {hover: text}} after the parts that carry them.
 *
 * <p>In the same JVM (a plug-in's tests):
 * <pre>{@code
 * StandInServer server = StandInServer.start(folder);         // also loads folder/plugins/*.jar
 * server.load(Path.of("target/classes"));                       // plugin.yml and classes
 * int at = server.run("join Steve op");                         // waits until the line has run
 * String line = server.await(at, "@Steve chat:", Duration.ofSeconds(10));
 * server.stop();                                                // a new start on the folder restarts it
 * }</pre>
 */
public final class StandInServer implements Server {

    static {
        // One log4j context for the server and every plug-in class loader.
        if (System.getProperty("log4j2.contextSelector") == null) {
            System.setProperty("log4j2.contextSelector", "org.apache.logging.log4j.core.selector.BasicContextSelector");
        }
    }

    private static final Logger LOG = Logger.getLogger("Minecraft");
    private static final Pattern REST = Pattern.compile("\\s*\\S+(?:\\s+\\S+)?\\s(.*)", Pattern.DOTALL);

    final Path folder;
    final Console console = new Console();
    final Map<String, Command> commands = new ConcurrentHashMap<>();
    final Plugins plugins = new Plugins(this);
    final Overworld world = new Overworld(this);
    final Maps maps;
    final Ticks ticks;
    private final ConsoleCommandSender consoleSender = console.new ConsoleSender();
    private final List<PlayerImpl> online = new CopyOnWriteArrayList<>();
    private final Path playersFile;
    private final Map<String, Object> saved = new ConcurrentHashMap<>();
    private final Map<BossBar, Integer> barIds = new IdentityHashMap<>();
    private final AtomicBoolean stopping = new AtomicBoolean();
    private final CountDownLatch stopped = new CountDownLatch(1);

    @SuppressWarnings("unchecked")
    private StandInServer(Path folder) throws IOException {
        this.folder = folder;
        Files.createDirectories(folder.resolve("plugins"));
        console.install();
        Bukkit.setServer(this);
        maps = new Maps(this, folder.resolve("maps.yml"));
        playersFile = folder.resolve("players.yml");
        if (Files.exists(playersFile)) {
            Map<String, Object> read = new Yaml().load(Files.readString(playersFile));
            if (read != null) saved.putAll(read);
        }
        // Only give and say stand in for the game's own commands here, each also under the
        // minecraft: prefix; a real server registers the full vanilla command set, so any other
        // vanilla label gets the unknown-command reply from dispatchCommand.
        for (String name : List.of("give", "say")) {
            Command c = new VanillaCommandWrapper(this, name);
            commands.put(name, c);
            commands.put("minecraft:" + name, c);
        }
        ticks = new Ticks(world::tick);
    }

    static Logger log() {
        return LOG;
    }

    static UUID uuidOf(String nick) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + nick).getBytes(StandardCharsets.UTF_8));
    }

    // ---- in-process API

    /** Starts a server in {@code folder} and enables the jars in its {@code plugins} folder. */
    public static StandInServer start(Path folder) throws IOException {
        StandInServer server = new StandInServer(folder.toAbsolutePath());
        server.onMain(() -> {
            List<Path> jars = new ArrayList<>();
            try (DirectoryStream<Path> dir = Files.newDirectoryStream(folder.resolve("plugins"), "*.jar")) {
                dir.forEach(jars::add);
            }
            jars.sort(null);
            for (Path jar : jars) {
                try {
                    server.plugins.load(jar);
                } catch (Exception | LinkageError e) {
                    LOG.log(Level.SEVERE, "Could not load '" + folder.relativize(jar) + "'", e);
                }
            }
            server.plugins.all().forEach(server.plugins::enable);
            LOG.info("Done! " + jars.size() + " plugin jar(s) in plugins");
            return null;
        });
        return server;
    }

    /** Loads and enables a plug-in from a jar, or a folder of classes holding plugin.yml. */
    public Plugin load(Path jarOrClasses) {
        return onMain(() -> {
            Plugin p = plugins.load(jarOrClasses.toAbsolutePath());
            plugins.enable(p);
            return p;
        });
    }

    /** Runs a console line on the main thread and waits for it; gives the line count before it. */
    public int run(String line) {
        int mark = console.mark();
        if (line.strip().equals("stop")) {
            stop();
        } else {
            onMain(() -> {
                console(line);
                return null;
            });
        }
        return mark;
    }

    /** Every line printed so far. */
    public List<String> output() {
        return console.output();
    }

    /** The first line from index {@code from} on that contains {@code fragment}, waiting up to {@code timeout}. */
    public String await(int from, String fragment, Duration timeout) {
        try {
            String line = console.await(from, fragment, timeout.toMillis());
            if (line == null) throw new IllegalStateException("No line with \"" + fragment + "\" within " + timeout);
            return line;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** Disables the plug-ins, saves players and maps, and ends the server's threads. */
    public void stop() {
        if (!stopping.compareAndSet(false, true)) {
            awaitStopped();
            return;
        }
        try {
            onMain(() -> {
                LOG.info("Stopping the server");
                List<Plugin> all = plugins.all();
                for (int i = all.size() - 1; i >= 0; i--) plugins.disablePlugin(all.get(i));
                online.forEach(PlayerImpl::closeInventory);
                savePlayers();
                online.forEach(PlayerImpl::quit);
                online.clear();
                return null;
            });
            ticks.shutdown();
            plugins.closeAll();
        } catch (IOException | RuntimeException e) {
            LOG.log(Level.SEVERE, "Error while stopping", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            console.uninstall();
            if (Bukkit.getServer() == this) Bukkit.setServer(null);
            stopped.countDown();
        }
    }

    private void awaitStopped() {
        try {
            stopped.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** {@code java -jar} in a server folder: reads console lines until {@code stop}. */
    public static void main(String[] args) throws Exception {
        System.setProperty("log4j2.shutdownHookEnabled", "false");
        StandInServer server = start(Path.of("").toAbsolutePath());
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop, "Server shutdown"));
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null && !server.stopping.get(); line = in.readLine()) {
                    try {
                        if (!line.isBlank()) server.run(line);
                    } catch (RuntimeException e) {
                        LOG.log(Level.SEVERE, "Error running " + line, e);
                    }
                }
            } catch (IOException e) {
                LOG.log(Level.SEVERE, "Console reader stopped", e);
            }
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        server.awaitStopped();
        System.exit(0);
    }

    private <T> T onMain(Callable<T> work) {
        try {
            if (Thread.currentThread() == ticks.main) return work.call();
            return ticks.mainLoop.submit(work).get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- console lines

    private static String rest(String line) {
        Matcher m = REST.matcher(line);
        return m.matches() ? m.group(1) : "";
    }

    private void console(String line) {
        String[] w = line.strip().split("\\s+");
        String word = w[0].toLowerCase(Locale.ROOT);
        try {
            if (word.equals("join")) {
                join(w[1], w.length > 2 && w[2].equalsIgnoreCase("op"));
                return;
            }
            PlayerImpl p = switch (word) {
                case "quit", "as", "tab", "inv", "click", "drop", "die", "respawn", "map" -> online(w[1]);
                default -> null;
            };
            switch (word) {
                case "quit" -> quit(p);
                case "as" -> as(p, rest(line));
                case "tab" -> tab(p, rest(line));
                case "inv" -> p.printInventory();
                case "click" -> click(p, Integer.parseInt(w[2]), w.length > 3 ? w[3] : "left", w.length > 4 ? w[4] : "0");
                case "drop" -> drop(p);
                case "die" -> die(p);
                case "respawn" -> {
                    plugins.callEvent(new PlayerRespawnEvent(p));
                    LOG.info(p.getName() + " respawned");
                }
                case "map" -> map(p, w[2]);
                default -> perform(consoleSender, line.strip());
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            LOG.warning("Incomplete line: " + line);
        } catch (IllegalArgumentException e) {
            LOG.warning(e.getMessage());
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Cannot run " + line, e);
        }
    }

    private PlayerImpl online(String nick) {
        for (PlayerImpl p : online) {
            if (p.getName().equalsIgnoreCase(nick)) return p;
        }
        throw new IllegalArgumentException("No player " + nick + " is online");
    }

    List<PlayerImpl> online() {
        return List.copyOf(online);
    }

    @SuppressWarnings("unchecked")
    private void join(String nick, boolean op) {
        if (getPlayerExact(nick) != null) throw new IllegalArgumentException(nick + " is already online");
        PlayerImpl p = new PlayerImpl(this, nick, op);
        if (saved.get(p.getUniqueId().toString()) instanceof Map<?, ?> data) p.load((Map<String, Object>) data);
        online.add(p);
        LOG.info(nick + " joined the game");
        plugins.callEvent(new PlayerJoinEvent(p));
    }

    private void quit(PlayerImpl p) throws IOException {
        p.closeInventory();
        online.remove(p);
        p.quit();
        saved.put(p.getUniqueId().toString(), p.save());
        savePlayers();
        LOG.info(p.getName() + " left the game");
    }

    private void savePlayers() throws IOException {
        for (PlayerImpl p : online) saved.put(p.getUniqueId().toString(), p.save());
        Files.writeString(playersFile, new Yaml().dump(saved));
    }

    private void as(PlayerImpl p, String command) {
        String cmd = command.startsWith("/") ? command.substring(1) : command;
        LOG.info(p.getName() + " issued server command: /" + cmd);
        perform(p, cmd);
    }

    private void perform(CommandSender sender, String command) {
        try {
            dispatchCommand(sender, command);
        } catch (CommandException e) {
            LOG.log(Level.SEVERE, e.getMessage(), e.getCause() != null ? e.getCause() : e);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command",
                    NamedTextColor.RED));
        }
    }

    private void tab(PlayerImpl p, String partial) {
        String line = partial.startsWith("/") ? partial.substring(1) : partial;
        int space = line.indexOf(' ');
        List<String> options;
        if (space < 0) {
            options = new ArrayList<>(new TreeSet<>(commands.keySet()).stream()
                    .filter(l -> !l.contains(":") && l.startsWith(line.toLowerCase(Locale.ROOT))).toList());
        } else {
            Command c = commands.get(line.substring(0, space).toLowerCase(Locale.ROOT));
            options = c == null ? List.of()
                    : c.tabComplete(p, line.substring(0, space), line.substring(space + 1).split(" ", -1));
        }
        p.sendTab(options);
    }

    private void click(PlayerImpl p, int raw, String mode, String number) {
        ClickType type = switch (mode.toLowerCase(Locale.ROOT)) {
            case "left" -> ClickType.LEFT;
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            case "number" -> ClickType.NUMBER_KEY;
            default -> throw new IllegalArgumentException("Click left, right, shift or number <0-8>, not " + mode);
        };
        int hotbar = type == ClickType.NUMBER_KEY ? Integer.parseInt(number) : -1;
        if (hotbar > 8) throw new IllegalArgumentException("Hotbar slots are 0-8");
        if (!p.click(raw, type, hotbar)) throw new IllegalArgumentException("No slot " + raw + " in the open view");
    }

    private void drop(PlayerImpl p) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (hand.getType().isAir()) throw new IllegalArgumentException(p.getName() + " holds nothing");
        Item item = world.loose(p.getLocation(), hand);
        PlayerDropItemEvent e = new PlayerDropItemEvent(p, item);
        plugins.callEvent(e);
        if (e.isCancelled()) return;
        p.getInventory().setItemInMainHand(null);
        world.dropItem(p.getLocation(), item.getItemStack());
    }

    private void die(PlayerImpl p) {
        p.closeInventory();
        PlayerDeathEvent e = new PlayerDeathEvent(p, p.takeAll());
        plugins.callEvent(e);
        LOG.info(p.getName() + " died");
        for (ItemStack drop : e.getDrops()) world.dropItem(p.getLocation(), drop);
    }

    private void map(PlayerImpl p, String file) throws IOException {
        ItemStack hand = p.getInventory().getItemInMainHand();
        MapView view = hand.getItemMeta() instanceof MapMeta m ? m.getMapView() : null;
        if (view == null) throw new IllegalArgumentException(p.getName() + " holds no map");
        Path out = folder.resolve(file);
        ImageIO.write(Maps.render(view, p), "png", out.toFile());
        LOG.info("Rendered map #" + view.getId() + " as " + p.getName() + " sees it to " + file);
    }

    int barId(BossBar bar) {
        synchronized (barIds) {
            return barIds.computeIfAbsent(bar, b -> barIds.size() + 1);
        }
    }

    // ---- Server

    @Override
    public String getVersion() {
        // These are fixed strings, whereas Paper reports the build that is actually running.
        return "1.21.1-stand-in (MC: 1.21.1)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.21.1-R0.1-SNAPSHOT";
    }

    @Override
    public String getMinecraftVersion() {
        return "1.21.1";
    }

    @Override
    public String getMotd() {
        // This is fixed text in this stub, where Paper takes the message of the day from
        // server.properties.
        return "A Minecraft Server";
    }

    @Override
    public Component motd() {
        return Component.text(getMotd());
    }

    @Override
    public int getPort() {
        // This is always 25565 in this stub, where Paper returns the port set in
        // server.properties.
        return 25565;
    }

    @Override
    public Logger getLogger() {
        return LOG;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // This is a copy taken at the call, so later joins and quits do not show in it, unlike
        // Bukkit, whose collection is a live unmodifiable view of the online players.
        return online();
    }

    @Override
    public Player getPlayer(UUID id) {
        for (PlayerImpl p : online) {
            if (p.getUniqueId().equals(id)) return p;
        }
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (PlayerImpl p : online) {
            if (p.getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        String name = p != null ? p.getName()
                : saved.get(id.toString()) instanceof Map<?, ?> data ? (String) data.get("name") : null;
        return new OfflinePlayer() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public UUID getUniqueId() {
                return id;
            }

            @Override
            public boolean isOnline() {
                return getPlayer(id) != null;
            }
        };
    }

    @Override
    public PluginManager getPluginManager() {
        return plugins;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return ticks;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return ticks;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return ticks;
    }

    @Override
    public boolean isGlobalTickThread() {
        return Thread.currentThread() == ticks.main;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == ticks.main;
    }

    /** False, after telling the sender, when no command has the label. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.strip().split(" ");
        Command c = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (c == null) {
            sender.sendMessage(Component.text("Unknown or incomplete command, see below for error", NamedTextColor.RED));
            return false;
        }
        String[] args = new String[words.length - 1];
        System.arraycopy(words, 1, args, 0, args.length);
        try {
            c.execute(sender, words[0], args);
        } catch (CommandException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new CommandException("Unhandled exception executing '" + commandLine + "'", e);
        }
        return true;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return consoleSender;
    }

    @Override
    public CommandMap getCommandMap() {
        return label -> commands.get(label.toLowerCase(Locale.ROOT));
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT)) instanceof PluginCommand c ? c : null;
    }

    @Override
    public CommandSender createCommandSender(Consumer<? super Component> feedback) {
        return Console.feedback(feedback);
    }

    @Override
    public MapView createMap(World world) {
        // The world argument is ignored in this stub, whereas Bukkit ties the new map view to the
        // given world.
        return maps.create();
    }

    @Override
    public MapView getMap(int id) {
        return maps.get(id);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size <= 0 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests hold 9 to 54 slots in rows of 9, not " + size);
        }
        return new Inv(InventoryType.CHEST, size, owner, title, size);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return createInventory(owner, size, Console.text(title, false));
    }
}
