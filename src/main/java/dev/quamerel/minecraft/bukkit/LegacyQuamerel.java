/*
 * Wires the plugin together on enable: it installs console capture, reads the saved server key and
 * the purchases file, builds the catalog, QR maps and view, and registers commands, listeners and
 * timers. A PairingFlow ticks off the main thread until the SecretConnector gets an API. Its
 * callback runs on the main thread, stops pairing and swaps a fresh DeliveryEngine into the shared
 * EngineHolder that commands and listeners read. With a saved key, the engine starts directly and
 * BootCheck verifies it in the background. disable stops pairing, then the holder, then console
 * capture.
 */
package dev.quamerel.minecraft.bukkit;

import dev.quamerel.minecraft.core.J8;
import dev.quamerel.minecraft.core.api.QuamerelApi;
import dev.quamerel.minecraft.core.api.QuamerelClient;
import dev.quamerel.minecraft.core.catalog.Catalog;
import dev.quamerel.minecraft.core.connect.BootCheck;
import dev.quamerel.minecraft.core.connect.EngineHolder;
import dev.quamerel.minecraft.core.connect.KeyFile;
import dev.quamerel.minecraft.core.connect.PairingFlow;
import dev.quamerel.minecraft.core.connect.SecretConnector;
import dev.quamerel.minecraft.core.delivery.AckStore;
import dev.quamerel.minecraft.core.delivery.DeliveryConfig;
import dev.quamerel.minecraft.core.delivery.DeliveryEngine;
import dev.quamerel.minecraft.core.platform.PluginImpl;
import dev.quamerel.minecraft.core.purchase.PurchaseStore;
import dev.quamerel.minecraft.core.purchase.State;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Ponto de entrada do plugin no Bukkit. */
public final class LegacyQuamerel implements PluginImpl {

    static final String NOT_CONNECTED =
            "Loja não conectada. Veja o código de pareamento no console (quamerel connect gera outro) "
                    + "ou rode: quamerel secret <chave>";

    private final JavaPlugin plugin;
    private final Logger log;
    /**
     * Shared by the commands, the player listener and the connector callback, so each swap of the
     * engine after pairing or re-pairing reaches all of them through this one reference.
     */
    private final EngineHolder holder = new EngineHolder();
    /**
     * Read by the connector callback and by each engine's revoke hook; the callback null-checks it
     * because the connector is built before this field is assigned.
     */
    private PairingFlow pairing;
    /**
     * Null when Log4j2 core is missing or installing the appender failed; it is passed as is to
     * each BukkitCommands built in engineFor.
     */
    private ConsoleCapture console;

    public LegacyQuamerel(JavaPlugin plugin) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
    }

    @Override
    public void enable() {
        plugin.saveDefaultConfig();

        // install never throws: a missing Log4j2 core or a failed install yields null, and enable
        // continues.
        console = ConsoleCapture.install();
        if (console == null) {
            log.warning("Sem leitura da resposta dos comandos (servidor sem log4j-core): um erro deles não vira falha de entrega.");
        }

        KeyFile keyFile = new KeyFile(plugin.getDataFolder().toPath().resolve("server.key"));
        Optional<String> serverKey;
        try {
            // An IOException is logged and treated as no key, which sends enable down the pairing
            // branch at the end.
            serverKey = keyFile.read();
        } catch (IOException e) {
            log.severe("Falha lendo plugins/Quamerel/server.key: " + e.getMessage());
            serverKey = Optional.empty();
        }

        // Chave sem o prefixo rck_ é da versão antiga do plugin: descarta e pareia de novo.
        if (serverKey.isPresent() && !serverKey.get().startsWith("rck_")) {
            log.warning("server.key é da versão antiga do plugin (antes da 1.0.0) e não vale na Quamerel atual. Pareie de novo com o código abaixo.");
            serverKey = Optional.empty();
        }

        PurchaseStore store = new PurchaseStore(
                plugin.getDataFolder().toPath().resolve("purchases.json"), log, Clock.systemUTC());
        try {
            // If the store cannot load, the plugin disables itself and returns before any command,
            // listener or timer is registered, so disable must tolerate null fields.
            store.load();
        } catch (IllegalStateException e) {
            // Sem o arquivo de compras, o plugin não segue.
            log.severe(e.getMessage() + " Plugin desativado.");
            Bukkit.getPluginManager().disablePlugin(plugin);
            return;
        }

        Catalog catalog = new Catalog(J8.list());
        QrMaps maps = new QrMaps(store);
        LegacyView view = new LegacyView(plugin.getServer(), maps);

        String version = plugin.getDescription().getVersion();
        PairingFlow.ServerFacts facts = new PairingFlow.ServerFacts(
                version, minecraftVersion(), plugin.getServer().getMotd(), plugin.getServer().getPort());

        SecretConnector connector = new SecretConnector(
                this::clientFor,
                keyFile,
                (api, info) -> Bukkit.getScheduler().runTask(plugin, () -> {
                    // Scheduled with runTask, so this runs on the main thread: pairing stops
                    // ticking first, then a version warning is logged, then the new engine and its
                    // connection info go to the holder.
                    if (pairing != null) pairing.stop();
                    BootCheck.warnIfOutdated(info, version, log);
                    holder.swap(engineFor(api, facts, store, catalog, view), info);
                }));

        pairing = new PairingFlow(new QuamerelClient(apiUrl(), null, version), connector,
                facts, Clock.systemUTC(), log, this::announce, PairingFlow::randomSecret);
        // Runs off the main thread with a 20-tick delay and period, about once a second at the
        // normal 20 ticks per second.
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, pairing::tick, 20, 20);

        // /comprar
        ShopMenu menu = new ShopMenu();
        Bukkit.getPluginManager().registerEvents(menu, plugin);
        BuyCommand buy = new BuyCommand(holder, catalog, view, menu);
        // command throws IllegalStateException when the name is missing from plugin.yml, which
        // aborts enable here.
        command("comprar").setExecutor(buy);
        command("comprar").setTabCompleter(buy);

        // /quamerel
        AdminCommand admin = new AdminCommand(holder, store, connector, pairing,
                task -> Bukkit.getScheduler().runTaskAsynchronously(plugin, task), log);
        command("quamerel").setExecutor(admin);
        command("quamerel").setTabCompleter(admin);

        // Guarda dos mapas de QR.
        MapGuard guard = new MapGuard(maps, store);
        Bukkit.getPluginManager().registerEvents(
                new PlayerListener(plugin,holder, store, maps, view, guard), plugin);
        Bukkit.getPluginManager().registerEvents(maps, plugin);
        Bukkit.getPluginManager().registerEvents(guard, plugin);

        Bukkit.getPluginManager().registerEvents(new PairingHint(plugin, pairing), plugin);
        // Runs on the main thread every 600 ticks, about 30 seconds, after a 600-tick delay.
        Bukkit.getScheduler().runTaskTimer(plugin,
                () -> guard.sweepOnline(plugin.getServer()), 600, 600);
        // Called only after QrMaps and MapGuard are registered as listeners.
        maps.restoreAll();

        // Com chave salva, sobe o motor direto e confere no boot; sem ela, começa o pareamento.
        if (serverKey.isPresent()) {
            QuamerelApi api = clientFor(serverKey.get());
            DeliveryEngine boot = engineFor(api, facts, store, catalog, view);
            // The boot engine is swapped in with null info, because no connection info exists
            // until BootCheck contacts the API.
            holder.swap(boot, null);
            // BootCheck runs asynchronously but receives an executor that sends its follow-up
            // tasks back to the main thread.
            Bukkit.getScheduler().runTaskAsynchronously(plugin,
                    () -> BootCheck.run(api, boot, holder, log,
                        task -> Bukkit.getScheduler().runTask(plugin, task),version));
        } else {
            // No usable key was found (missing, unreadable or from the old format), so pairing
            // starts and its ticks take over.
            pairing.start();
        }

        log.info("Quamerel ativo (" + Platform.describe() + "). Pix abertos: " + store.inState(State.PENDING).size());
    }

    private PluginCommand command(String name) {
        PluginCommand c = plugin.getCommand(name);
        // Failing fast here stops enable before a half-registered command set is left behind.
        if (c == null) throw new IllegalStateException("comando /" + name + " ausente do plugin.yml");
        return c;
    }

    /**
     * Versão do Minecraft: o trecho "(MC: x)" de getVersion(), senão o prefixo de getBukkitVersion()
     * até o primeiro '-'.
     */
    static String minecraftVersion() {
        String v = Bukkit.getVersion();
        // A version string containing "(MC: X)" yields X trimmed; the offset 5 is the length of
        // "(MC: ".
        int i = v.indexOf("(MC: ");
        if (i >= 0) {
            int end = v.indexOf(')', i);
            if (end > i) return v.substring(i + 5, end).trim();
        }
        String b = Bukkit.getBukkitVersion();
        int dash = b.indexOf('-');
        // Without that marker, the Bukkit version is cut at its first dash; with no dash, or a
        // dash at position 0, the whole string is returned.
        return dash > 0 ? b.substring(0, dash) : b;
    }

    private String apiUrl() {
        return plugin.getConfig().getString("quamerel.api-url", "https://api.shop.example");
    }

    private QuamerelApi clientFor(String key) {
        // A new client is built on each call, with the API URL read from config at that moment and
        // the plugin version sent along.
        return new QuamerelClient(apiUrl(), key, plugin.getDescription().getVersion());
    }

    private void announce(String message) {
        // The log line is written at once from the calling thread, which may be the async pairing
        // tick; messaging players is deferred to the main thread.
        log.info(message);
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.isOp()) p.sendMessage(message);
            }
        });
    }

    private DeliveryEngine engineFor(QuamerelApi api, PairingFlow.ServerFacts facts, PurchaseStore store,
                                     Catalog catalog, LegacyView view) {
        // LinkedHashMap keeps the details in insertion order: game version, MOTD, port, platform.
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("gameVersion", facts.mcVersion());
        details.put("motd", QuamerelClient.cleanMotd(facts.motd()));
        // The port is left out when it is zero or negative.
        if (facts.port() > 0) details.put("port", facts.port());
        details.put("platform", Platform.name());

        DeliveryEngine engine = new DeliveryEngine(api, store, catalog,
                new BukkitScheduler(plugin),
                new BukkitPlayers(plugin.getServer()),
                new BukkitCommands(plugin.getServer(), console),
                view, delivery(plugin.getConfig(), facts.pluginVersion(), details),
                new AckStore(plugin.getDataFolder().toPath().resolve("acks.json"), log),
                log, Clock.systemUTC());
        // pairing is already set whenever engineFor runs, so the method reference binds that
        // PairingFlow; on revocation, pairing restarts only if it is idle.
        engine.onRevoked(pairing::startIfIdle);
        return engine;
    }

    /** Intervalos da entrega lidos da config, com mínimos e teto. */
    static DeliveryConfig delivery(FileConfiguration config, String agentVersion, Map<String, Object> details) {
        // Values are clamped: interval-seconds 0 becomes 1 s, wait-seconds 45 becomes 30 and -2
        // becomes 0, polling 1 becomes 3 s; the fourth interval is fixed at 60 s, and the int cast
        // is lossless after clamping.
        return new DeliveryConfig(
                Duration.ofSeconds(Math.max(1, config.getLong("delivery.interval-seconds", 2))),
                (int) Math.min(30, Math.max(0, config.getLong("delivery.wait-seconds", 5))),
                Duration.ofSeconds(Math.max(3, config.getLong("polling.interval-seconds", 3))),
                Duration.ofSeconds(60),
                agentVersion,
                details);
    }

    @Override
    public void disable() {
        // Each field is null-checked because enable may have returned early, before pairing was
        // created or with console capture not installed.
        if (pairing != null) pairing.stop();
        holder.stop();
        // Uninstalling removes the appender, so any engine still holding the capture no longer
        // sees console lines.
        if (console != null) console.uninstall();
        console = null;
    }
}
