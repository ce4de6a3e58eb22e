/*
 * Bootstraps the plugin on Paper. enable() reads the saved server key and loads the purchase
 * store. It then builds the HUD, QR maps and purchase view, and registers commands, listeners and
 * timers that all share one EngineHolder. With a usable key on disk, a delivery engine is swapped
 * into the holder at once and a boot check runs off-thread. Otherwise pairing starts, and the
 * connector later stops it and swaps in a fresh engine on the global region. A revoked key sends
 * engineFor's engine back to pairing, and disable() stops pairing, the holder and the console
 * capture in that order.
 */
package dev.quamerel.minecraft.paper;

import dev.quamerel.minecraft.core.api.QuamerelApi;
import dev.quamerel.minecraft.core.api.QuamerelClient;
import dev.quamerel.minecraft.core.catalog.Catalog;
import dev.quamerel.minecraft.core.catalog.Product;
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
import dev.quamerel.minecraft.paper.commands.AdminCommand;
import dev.quamerel.minecraft.paper.commands.BuyCommand;
import dev.quamerel.minecraft.paper.hud.PaperPurchaseView;
import dev.quamerel.minecraft.paper.hud.PixHud;
import dev.quamerel.minecraft.paper.listener.PairingHint;
import dev.quamerel.minecraft.paper.listener.PlayerListener;
import dev.quamerel.minecraft.paper.map.MapGuard;
import dev.quamerel.minecraft.paper.map.QrMaps;
import dev.quamerel.minecraft.paper.menu.ShopMenu;

import java.io.IOException;
import java.time.Clock;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.plugin.java.JavaPlugin;

/** Paper bootstrap, wired against core services. */
public final class PaperQuamerel implements PluginImpl {

  /** Message for when the store is not connected yet (pairing pending). */
  public static final String NOT_CONNECTED =
      "Loja não conectada. Veja o código de pareamento no console (quamerel connect gera outro)"
          + " ou rode: quamerel secret <chave>";

  private final JavaPlugin plugin;
  /**
   * Shared by the buy and admin commands, the player listener, the boot check and the connector;
   * swap replaces whichever engine is active.
   */
  private final EngineHolder holder = new EngineHolder();
  /**
   * Assigned once in enable, then read by the connector callback, the one-second tick, the admin
   * command and each engine's revoke hook.
   */
  private PairingFlow pairing;
  /**
   * Stays null when capture could not be installed; PaperCommands receives it as-is, and disable
   * skips uninstall in that case.
   */
  private ConsoleCapture console;

  public PaperQuamerel(JavaPlugin plugin) {
    this.plugin = plugin;
  }

  @Override
  public void enable() {
    plugin.saveDefaultConfig();
    // A null result means command output cannot be read, so a failing plugin command is not
    // reported as a failed delivery.
    console = ConsoleCapture.install();
    if (console == null) {
      plugin.getLogger()
          .warning(
              "Sem leitura da resposta dos comandos de plugin (servidor sem log4j-core): um"
                  + " erro deles não vira falha de entrega.");
    }
    KeyFile keyFile = new KeyFile(plugin.getDataFolder().toPath().resolve("server.key"));
    Optional<String> apiKey;
    try {
      // An unreadable file is logged and treated like a missing key, which sends startup down the
      // pairing path.
      apiKey = keyFile.read();
    } catch (IOException e) {
      plugin.getLogger().severe("Falha lendo plugins/Quamerel/server.key: " + e.getMessage());
      apiKey = Optional.empty();
    }
    // A key lacking the "rck_" prefix is discarded, so the plugin pairs again instead of booting
    // with it.
    if (apiKey.isPresent() && !apiKey.get().startsWith("rck_")) {
      plugin
          .getLogger()
          .warning(
              "server.key é da versão antiga do plugin (antes da 1.0.0) e não vale na Quamerel atual."
                  + " Pareie de novo com o código abaixo.");
      apiKey = Optional.empty();
    }
    // Only warns; the config value is never passed on and plays no part in connecting.
    if (!plugin.getConfig().getString("quamerel.api-key", "").isBlank()) {
      plugin
          .getLogger()
          .warning(
              "quamerel.api-key no config.yml não é mais usada (chave de empresa). Pareie o servidor"
                  + " pelo código.");
    }

    PurchaseStore store =
        new PurchaseStore(
            plugin.getDataFolder().toPath().resolve("purchases.json"),
            plugin.getLogger(),
            Clock.systemUTC());
    // A load failure disables the plugin and returns before any command, listener or timer exists,
    // leaving pairing null.
    try {
      store.load();
    } catch (IllegalStateException e) {
      plugin.getLogger().severe(e.getMessage() + " Plugin desativado.");
      plugin.getServer().getPluginManager().disablePlugin(plugin);
      return;
    }
    // The catalog starts empty, so the QR map label falls back to the raw sku; for example, a
    // purchase with sku "vip" is labelled "vip" until a matching product exists.
    Catalog catalog = new Catalog(List.of());

    PixHud hud = new PixHud(plugin);
    QrMaps maps =
        new QrMaps(
            new NamespacedKey(plugin, "charge-id"),
            store,
            p -> catalog.find(p.sku).map(Product::name).orElse(p.sku));
    PaperPurchaseView view = new PaperPurchaseView(plugin, plugin.getServer(), hud, maps, store);

    // The same version string goes into the server facts, both API clients and the outdated-plugin
    // check.
    String pluginVersion = plugin.getPluginMeta().getVersion();
    PairingFlow.ServerFacts facts =
        new PairingFlow.ServerFacts(
            pluginVersion,
            Bukkit.getMinecraftVersion(),
            PlainTextComponentSerializer.plainText().serialize(plugin.getServer().motd()),
            plugin.getServer().getPort());

    // Once a key is accepted, stop pairing and swap in a fresh engine on the global region.
    SecretConnector connector =
        new SecretConnector(
            this::clientFor,
            keyFile,
            (api, info) -> PaperScheduler.global(plugin, () -> {
              // Stops the pairing session that produced the accepted key before the new engine
              // takes over.
              if (pairing != null) {
                pairing.stop();
              }
              BootCheck.warnIfOutdated(info, pluginVersion, plugin.getLogger());
              // The engine shares the store, catalog and view with any boot engine, so only the
              // API client changes across swaps.
              holder.swap(engineFor(api, facts, store, catalog, view), info);
            }));

    // This client carries a null key because it is used only for pairing requests.
    pairing =
        new PairingFlow(
            new QuamerelClient(apiUrl(), null, pluginVersion),
            connector,
            facts,
            Clock.systemUTC(),
            plugin.getLogger(),
            this::announce,
            PairingFlow::randomSecret);
    // Ticks every second from one second after enable, whether or not pairing was started, so
    // announce may run on an async thread.
    Bukkit.getAsyncScheduler()
        .runAtFixedRate(plugin, task -> pairing.tick(), 1, 1, TimeUnit.SECONDS);

    ShopMenu menu = new ShopMenu();
    plugin.getServer().getPluginManager().registerEvents(menu, plugin);
    BuyCommand buy = new BuyCommand(plugin, holder, catalog, view, menu);
    // requireNonNull makes enable fail if the command is not declared in the plugin metadata.
    Objects.requireNonNull(plugin.getCommand("comprar")).setExecutor(buy);
    Objects.requireNonNull(plugin.getCommand("comprar")).setTabCompleter(buy);
    AdminCommand admin =
        new AdminCommand(
            holder, store, connector, pairing,
            task -> PaperScheduler.async(plugin, task), plugin.getLogger());
    Objects.requireNonNull(plugin.getCommand("quamerel")).setExecutor(admin);
    Objects.requireNonNull(plugin.getCommand("quamerel")).setTabCompleter(admin);

    MapGuard guard = new MapGuard(maps, store);
    plugin
        .getServer()
        .getPluginManager()
        .registerEvents(
            new PlayerListener(
                plugin, holder, store, maps, hud, view, guard),
            plugin);
    // 1s HUD ticker.
    PaperScheduler.globalTimer(plugin, view::tickSecond, 20L);
    plugin.getServer().getPluginManager().registerEvents(maps, plugin);
    plugin.getServer().getPluginManager().registerEvents(guard, plugin);
    plugin.getServer().getPluginManager().registerEvents(new PairingHint(plugin, pairing), plugin);
    // Periodic map-inventory sweep of every online player, run on each player's own region.
    PaperScheduler.globalTimer(
        plugin,
        () -> Bukkit.getOnlinePlayers()
            .forEach(p -> PaperScheduler.onEntity(plugin, p, 0, () -> guard.sweep(p))),
        600L);
    // Re-shows the pending Pix maps right after enable.
    maps.restoreAll();

    // The boot engine is installed with null info before BootCheck runs asynchronously; BootCheck
    // gets the global scheduler for any main-thread work it hands back.
    if (apiKey.isPresent()) {
      QuamerelApi bootApi = clientFor(apiKey.get());
      DeliveryEngine boot = engineFor(bootApi, facts, store, catalog, view);
      holder.swap(boot, null);
      PaperScheduler.async(
          plugin, () -> BootCheck.run(
              bootApi, boot, holder, plugin.getLogger(),
              task -> PaperScheduler.global(plugin, task), pluginVersion));
    } else {
      // No usable key, so pairing begins and narrates its code through announce.
      pairing.start();
    }
    plugin.getLogger().info("Quamerel ativo. Pix abertos: " + store.inState(State.PENDING).size());
  }

  /**
   * Shared by clientFor and the pairing client, so both always hit the same configured endpoint.
   */
  private String apiUrl() {
    // Used when the config has no quamerel.api-url entry.
    return plugin.getConfig().getString("quamerel.api-url", "https://api.shop.example");
  }

  private QuamerelApi clientFor(String apiKey) {
    return new QuamerelClient(apiUrl(), apiKey, plugin.getPluginMeta().getVersion());
  }

  /** The pairing's operator narration: console plus every online OP (this may run off-thread). */
  private void announce(String message) {
    // Logs on the calling thread, but player messages are sent from the global region because the
    // pairing tick calls this asynchronously.
    plugin.getLogger().info(message);
    PaperScheduler.global(
        plugin,
        () ->
            Bukkit.getOnlinePlayers().stream()
                .filter(p -> p.isOp())
                .forEach(p -> p.sendMessage(message)));
  }

  /**
   * Must run only after pairing is assigned, because pairing::startIfIdle reads the field when the
   * reference is created and would throw on null. Builds a complete engine with its own scheduler,
   * players, commands and ack-store wrappers, so each call yields an independent engine.
   */
  private DeliveryEngine engineFor(
      QuamerelApi api,
      PairingFlow.ServerFacts facts,
      PurchaseStore store,
      Catalog catalog,
      PaperPurchaseView view) {
    // LinkedHashMap keeps the insertion order gameVersion, motd, port; a port of 0 or less is left
    // out entirely.
    Map<String, Object> details = new LinkedHashMap<>();
    details.put("gameVersion", facts.mcVersion());
    details.put("motd", QuamerelClient.cleanMotd(facts.motd()));
    if (facts.port() > 0) {
      details.put("port", facts.port());
    }
    // Read from the live config on every call, so an engine swapped in later picks up current
    // delivery settings.
    DeliveryConfig config = PaperConfig.delivery(plugin.getConfig(), facts.pluginVersion(), details);
    DeliveryEngine engine =
        new DeliveryEngine(
            api,
            store,
            catalog,
            new PaperScheduler(plugin),
            new PaperPlayers(plugin.getServer()),
            new PaperCommands(plugin.getServer(), console),
            view,
            config,
            new AckStore(plugin.getDataFolder().toPath().resolve("acks.json"), plugin.getLogger()),
            plugin.getLogger(),
            Clock.systemUTC());
    // When the key is revoked, start re-pairing unless a session is already running.
    engine.onRevoked(pairing::startIfIdle);
    return engine;
  }

  @Override
  public void disable() {
    // pairing is null when enable returned early after a store load failure.
    if (pairing != null) {
      pairing.stop();
    }
    holder.stop();
    if (console != null) {
      console.uninstall();
    }
    // Cleared so a repeated disable does not uninstall the capture twice.
    console = null;
  }
}
