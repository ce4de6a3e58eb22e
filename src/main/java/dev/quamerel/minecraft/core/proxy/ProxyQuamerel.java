/*
 * Runs the whole store plugin for a proxy through a ProxyHost. enable() loads the config, the
 * saved key and the purchase store. It then either starts a DeliveryEngine at once from a saved
 * key, or runs pairing until the connector swaps an engine into the EngineHolder. buy, complete,
 * playerJoined and admin read the current engine from that holder and answer through the host.
 * Engine swaps and purchase requests go through the scheduler's single sync thread, while key
 * checks and connects run on async threads. enable() must run first; if the purchase store fails
 * to load, pairing and connector stay null.
 */
package dev.quamerel.minecraft.core.proxy;

import dev.quamerel.minecraft.core.J8;
import dev.quamerel.minecraft.core.Money;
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
import dev.quamerel.minecraft.core.delivery.BuyResult;
import dev.quamerel.minecraft.core.delivery.DeliveryConfig;
import dev.quamerel.minecraft.core.delivery.DeliveryEngine;
import dev.quamerel.minecraft.core.delivery.Snapshot;
import dev.quamerel.minecraft.core.platform.PurchaseView;
import dev.quamerel.minecraft.core.purchase.Purchase;
import dev.quamerel.minecraft.core.purchase.PurchaseStore;
import dev.quamerel.minecraft.core.purchase.State;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * O plugin inteiro, independente de proxy. Cada harness cria uma instância e a chama dos próprios
 * eventos.
 */
public final class ProxyQuamerel {

  /**
   * Shown by the admin status command when no engine exists and pairing has no status line of its
   * own.
   */
  public static final String NOT_CONNECTED =
      "Loja não conectada. Veja o código de pareamento no console (quamerel connect"
          + " gera outro) ou rode: quamerel secret <chave>";

  /** Subcomando de presente do /comprar. */
  static final String GIFT = "presentear";

  /**
   * Forma aceita de um nick de jogador: letras, dígitos, '_' e '.', até 16 caracteres. Todo o resto
   * é recusado.
   */
  private static final Pattern NICK = Pattern.compile("^[A-Za-z0-9_.]{1,16}$");

  private final ProxyHost host;
  private final Logger log;
  /**
   * Holds the current engine and server info. It is replaced whenever a key is accepted, and every
   * player and admin path reads it.
   */
  private final EngineHolder holder = new EngineHolder();
  /**
   * disable() shuts this scheduler down. The JDK executors then reject any later task submitted to
   * them.
   */
  private final ExecutorScheduler scheduler = new ExecutorScheduler();
  private final Catalog catalog = new Catalog(J8.list());

  /**
   * These stay null until enable() reaches them. If the purchase store fails to load, pairing and
   * connector are never set.
   */
  private PurchaseStore store;
  private PairingFlow pairing;
  private SecretConnector connector;

  /**
   * Stays empty until enable(), so apiUrl() and longOf() fall back to their defaults.
   */
  private Properties config = new Properties();

  public ProxyQuamerel(ProxyHost host) {
    this.host = host;
    this.log = host.log();
  }

  public void enable() {
    Path dir = host.dataFolder();
    try {
      Files.createDirectories(dir);
    } catch (IOException e) {
      // The failure is only logged and enable() continues; later file reads report their own
      // errors.
      log.severe("Falha criando " + dir + ": " + e.getMessage());
    }

    this.config = loadConfig(dir.resolve("config.properties"));
    KeyFile keyFile = new KeyFile(dir.resolve("server.key"));
    Optional<String> key;
    try {
      key = keyFile.read();
    } catch (IOException e) {
      log.severe("Falha lendo server.key: " + e.getMessage());
      // An unreadable key counts as no key, so pairing starts instead.
      key = Optional.empty();
    }

    // The store is assigned before load(), so the field exists even when loading fails.
    this.store = new PurchaseStore(dir.resolve("purchases.json"), log, Clock.systemUTC());

    try {
      // If the store cannot be loaded, enable stops before the connector and pairing exist.
      // disable() and admin() tolerate the null pairing.
      store.load();
    } catch (IllegalStateException e) {
      log.severe(e.getMessage() + " Plugin desativado.");
      return;
    }

    View view = new View();
    PairingFlow.ServerFacts facts =
        new PairingFlow.ServerFacts(host.pluginVersion(), host.proxyVersion(), null, 0);

    // The connector may report an accepted key from an async thread, either the pairing tick or
    // the admin secret command. Hopping to the sync thread keeps stopping pairing and swapping the
    // engine in order with other sync work.
    this.connector =
        new SecretConnector(
            this::clientFor,
            keyFile,
            (api, info) ->
                scheduler.sync(
                    () -> {
                      if (pairing != null) {
                        pairing.stop(); // a chave chegou: para de pedir pareamento
                      }
                      BootCheck.warnIfOutdated(info, host.pluginVersion(), log);
                      DeliveryEngine engine = engineFor(api, facts, view);
                      // Replaces any earlier engine, including the boot engine, with one built for
                      // the new key plus its server info.
                      holder.swap(engine, info);
                    }));

    // The pairing client has a null key because it is used before any key exists. announce sends
    // each message to both the log and the admins.
    this.pairing =
        new PairingFlow(
            new QuamerelClient(apiUrl(), null, host.pluginVersion()),
            connector,
            facts,
            Clock.systemUTC(),
            log,
            this::announce,
            PairingFlow::randomSecret);
    // Ticks are scheduled for the whole life of the plugin, before any start(). A later start()
    // from admin or from revocation therefore needs no new schedule.
    scheduler.repeatAsync(pairing::tick, Duration.ofSeconds(1));

    // Only a saved key with the expected prefix is used; any other content falls through to
    // pairing as if no key were saved.
    if (key.isPresent() && key.get().startsWith("rck_")) {
      // Chave salva: sobe o motor já e confere a chave em segundo plano.
      QuamerelApi api = clientFor(key.get());
      DeliveryEngine boot = engineFor(api, facts, view);
      // The engine starts at once with null server info. BootCheck then verifies the key
      // off-thread and gets scheduler::sync to apply its result on the main thread.
      holder.swap(boot, null);
      scheduler.async(() -> BootCheck.run(api, boot, holder, log, scheduler::sync, host.pluginVersion()));
    } else {
      pairing.start(); // sem chave: pede pareamento
    }

    log.info(
        "Quamerel ativo ("
            + host.platform()
            + " "
            + host.proxyVersion()
            + "). Pix abertos: "
            + store.inState(State.PENDING).size());
  }

  public void disable() {
    // Null when enable() returned early or never ran.
    if (pairing != null) {
      pairing.stop();
    }
    holder.stop();
    scheduler.shutdown();
  }

  /** Jogador apareceu na rede: avisa o motor e anuncia Pix em aberto. */
  public void playerJoined(UUID player, String name) {
    Optional<DeliveryEngine> e = holder.engine();
    if (!e.isPresent()) {
      return;
    }
    // The engine notice is queued on the sync thread, while announcePending runs on the caller's
    // thread.
    scheduler.sync(() -> e.get().playerJoined());
    e.get().announcePending(player, name);
  }

  /**
   * Parses /comprar. "presentear <nick> <pacote>" buys a gift and a single argument buys for
   * oneself; for example ["presentear","Ana_2","vip"] gives giftTo Ana_2 and sku vip. Any other
   * count of arguments lists the products.
   */
  public void buy(UUID player, String name, String[] args) {
    Optional<DeliveryEngine> found = holder.engine();
    if (!found.isPresent()) {
      host.message(player, "§cA loja deste servidor ainda não foi configurada.");
      return;
    }
    DeliveryEngine engine = found.get();

    String giftTo = null;
    String sku;
    // The gift keyword matches in any case, such as PRESENTEAR.
    if (args.length >= 1 && GIFT.equalsIgnoreCase(args[0])) {
      if (args.length != 3) {
        host.message(player, "§eUse /comprar presentear <nick> <pacote>");
        return;
      }
      giftTo = args[1];
      // Rejects a nick that fails NICK, and gifting to oneself compared without case, so Steve
      // cannot gift steve.
      if (!NICK.matcher(giftTo).matches() || giftTo.equalsIgnoreCase(name)) {
        host.message(player, "§cNick inválido.");
        return;
      }
      sku = args[2];
    } else if (args.length == 1) {
      sku = args[0];
    } else {
      listProducts(player); // /comprar solto ou com argumento demais: lista, não erro
      return;
    }

    // An unknown sku lists the catalog instead of showing an error.
    Optional<Product> product = catalog.find(sku);
    if (!product.isPresent()) {
      listProducts(player);
      return;
    }
    host.message(player, "§7Gerando Pix de " + Money.format(product.get().price()) + "...");
    // Copied into effectively final locals so the lambda can capture them.
    String to = giftTo;
    Product p = product.get();
    // Compras e presentes passam pelo mesmo motor.
    scheduler.sync(
        () -> engine.buy(player, name, sku, to).thenAccept(r -> answer(player, r, to, p)));
  }

  /** Responde ao jogador conforme o resultado da compra. */
  private void answer(UUID player, BuyResult result, String to, Product product) {
    // The gift line comes before the result message, and only for outcomes that create an order;
    // AlreadyPending and failures get no gift line.
    if (to != null
        && (result instanceof BuyResult.Created
            || result instanceof BuyResult.Free
            || result instanceof BuyResult.PayOnSite)) {
      host.message(player, "§dPresente para " + to + ": " + product.name());
    }
    if (result instanceof BuyResult.Created) {
      pix(player, ((BuyResult.Created) result).purchase());
    } else if (result instanceof BuyResult.AlreadyPending) {
      host.message(player, "§eVocê já tem um Pix aguardando pagamento:");
      pix(player, ((BuyResult.AlreadyPending) result).purchase());
    } else if (result instanceof BuyResult.Free) {
      host.message(player, "§aPedido confirmado! Entregando " + product.name() + ".");
    } else if (result instanceof BuyResult.PayOnSite) {
      // Pagamento no site: só o link do checkout.
      String url = ((BuyResult.PayOnSite) result).checkoutUrl();
      host.actions(
          player,
          "§b" + product.name() + " - " + Money.format(product.price()) + ". ",
          new ProxyHost.Action("[Pagar no site]", ProxyHost.Action.Kind.URL, url, url));
    } else if (result instanceof BuyResult.UnknownProduct) {
      listProducts(player);
    } else if (result instanceof BuyResult.Failed) {
      host.message(player, "§c" + ((BuyResult.Failed) result).message());
    }
  }

  /** Pix pronto para pagar: botões de copia e cola e de checkout, mais a instrução. */
  private void pix(UUID player, Purchase p) {
    // toMinutes rounds down, and the floor at 0 hides negatives: 90 s left shows 1 min, an expired
    // Pix shows 0.
    long minutes = Math.max(0, Duration.between(Instant.now(), p.expiresAt).toMinutes());
    host.actions(
        player,
        "§bPix de " + Money.format(p.amount) + " - expira em " + minutes + " min. ",
        new ProxyHost.Action(
            "[Copiar Pix]",
            ProxyHost.Action.Kind.COPY,
            p.brCode,
            "Copia o código Pix copia e cola"),
        new ProxyHost.Action("[Abrir checkout]", ProxyHost.Action.Kind.URL, p.url, p.url));
    host.message(
        player,
        "§7Pague pelo app do banco (Pix copia e cola) ou pelo checkout. O item chega assim que o pagamento for confirmado.");
  }

  private void listProducts(UUID player) {
    // An empty catalog gets one notice instead of an empty list.
    if (catalog.all().isEmpty()) {
      host.message(player, "§7Nenhum produto à venda ainda.");
      return;
    }
    host.message(player, "§6Produtos disponíveis:");
    for (Product p : catalog.all()) {
      host.actions(
          player,
          "§f " + p.name() + " - " + Money.format(p.price()) + " ",
          new ProxyHost.Action(
              "[/comprar " + p.sku() + "]",
              ProxyHost.Action.Kind.RUN,
              "/comprar " + p.sku(),
              "Comprar"));
    }
  }

  /** Autocompletar do {@code /comprar}: SKUs do catálogo e o subcomando de presente. */
  public List<String> complete(String[] args) {
    List<String> out = new ArrayList<>();
    // Completes only the first argument; from the second argument on, nothing is suggested.
    if (args.length <= 1) {
      // No arguments gives an empty prefix, so every sku and the gift keyword match.
      String typed = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
      for (String s : catalog.skus()) {
        if (s.startsWith(typed)) {
          out.add(s);
        }
      }
      if (GIFT.startsWith(typed)) {
        out.add(GIFT);
      }
    }
    return out;
  }

  /** Comando de administração do proxy; conectar só pelo console. */
  public void admin(boolean console, String[] args, Consumer<String> reply) {
    // Checking for null pairing covers enable() stopping early, because pairing is set only after
    // the store loads.
    if (pairing == null) {
      // enable() parou antes do pareamento: o arquivo de compras não carregou.
      reply.accept("Plugin desativado: o arquivo de compras não carregou; veja o console.");
      return;
    }
    String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
    // connect and conectar are aliases. All three key commands work only from the console.
    if (sub.equals("secret") || sub.equals("connect") || sub.equals("conectar")) {
      if (!console) {
        reply.accept("Use no console do proxy.");
        return;
      }
      if (sub.equals("secret")) {
        if (args.length < 2) {
          reply.accept("Uso: quamerel secret <chave>");
          return;
        }
        String key = args[1];
        // connect() contacts the API, so it runs on the async pool, and reply is called from that
        // pool thread.
        scheduler.async(
            () -> {
              SecretConnector.Result r = connector.connect(key);
              // Any result other than Connected or Rejected is reported as unreachable.
              reply.accept(
                  r instanceof SecretConnector.Connected
                      ? SecretConnector.connectedMessage(((SecretConnector.Connected) r).info())
                      : r instanceof SecretConnector.Rejected
                          ? SecretConnector.REJECTED
                          : SecretConnector.UNREACHABLE);
            });
      } else {
        // Starts pairing again even when a key is already in use.
        pairing.start();
        reply.accept("Gerando código de pareamento; ele aparece no console em instantes.");
      }
      return;
    }

    // pendentes is an alias for status.
    if (sub.equals("status") || sub.equals("pendentes")) {
      Optional<DeliveryEngine> e = holder.engine();
      if (!e.isPresent()) {
        // With no engine, pairing's own status line is preferred over the generic NOT_CONNECTED
        // text.
        reply.accept(pairing.statusLine().orElse(NOT_CONNECTED));
        return;
      }
      // The server line is printed only when info exists, which it does not for the boot engine
      // before BootCheck.
      if (holder.info().isPresent()) {
        reply.accept(
            "Servidor: "
                + holder.info().get().serverName()
                + " · projeto "
                + holder.info().get().projectName());
      }
      Snapshot s = e.get().snapshot();
      reply.accept(
          s.catalogLoaded()
              ? "Catálogo: " + s.products() + " produto(s)"
              : "Catálogo: carregando");
      // A revoked key is reported along with the other status lines.
      if (e.get().revoked()) {
        reply.accept(
            "Chave revogada: pareie de novo (quamerel connect) ou rode quamerel secret <chave> no console.");
      }
      reply.accept("Pix abertos: " + s.pending().size());
      return;
    }

    // No argument or any unknown subcommand prints the usage line.
    reply.accept("Uso: quamerel <status|secret <chave>|connect>");
  }

  private String apiUrl() {
    return config.getProperty("api-url", "https://api.store.example");
  }

  private QuamerelApi clientFor(String key) {
    // Each call builds a new client from the current config and plugin version.
    return new QuamerelClient(apiUrl(), key, host.pluginVersion());
  }

  private void announce(String message) {
    log.info(message);
    host.broadcastAdmins(message);
  }

  /** Monta o motor de entrega com a configuração atual. */
  private DeliveryEngine engineFor(QuamerelApi api, PairingFlow.ServerFacts facts, PurchaseView view) {
    Map<String, Object> details = new LinkedHashMap<>();
    details.put("gameVersion", facts.mcVersion());
    details.put("platform", host.platform());
    // Config values are clamped. The delivery interval is at least 1 s, the wait is kept in 0..30
    // (45 becomes 30, -2 becomes 0), and polling is at least 3 s, so the int cast is always in
    // range.
    DeliveryConfig cfg =
        new DeliveryConfig(
            Duration.ofSeconds(Math.max(1, longOf("delivery.interval-seconds", 2))),
            (int) Math.min(30, Math.max(0, longOf("delivery.wait-seconds", 5))),
            Duration.ofSeconds(Math.max(3, longOf("polling.interval-seconds", 3))),
            Duration.ofSeconds(60),
            host.pluginVersion(),
            details);
    DeliveryEngine engine =
        new DeliveryEngine(
            api,
            store,
            catalog,
            scheduler,
            host.players(),
            host.commands(),
            view,
            cfg,
            new AckStore(host.dataFolder().resolve("acks.json"), log),
            log,
            Clock.systemUTC());
    // When the engine reports a revoked key, pairing starts again, but only if it is idle.
    engine.onRevoked(pairing::startIfIdle);
    return engine;
  }

  private long longOf(String key, long def) {
    try {
      // A missing key uses the default, spaces are trimmed, and a non-numeric value also falls
      // back, so "abc" for interval gives 2.
      return Long.parseLong(config.getProperty(key, String.valueOf(def)).trim());
    } catch (NumberFormatException e) {
      return def;
    }
  }

  private Properties loadConfig(Path file) {
    Properties p = new Properties();
    try {
      // On first run a template of comment lines only is written, so it loads as empty and every
      // setting keeps its default.
      if (!Files.exists(file)) {
        J8.writeString(
            file,
            "# Conecte este proxy pelo painel da Quamerel: ao iniciar, o console mostra um código de 8 letras;\n"
                + "# cole-o no painel, em Entrega → Servidores → Conectar servidor. Não é preciso editar este arquivo.\n"
                + "# api-url=https://api.store.example\n");
      }
      p.load(new StringReader(J8.readString(file)));
    } catch (IOException e) {
      // A read or write failure leaves p empty, so defaults apply.
      log.warning("Falha lendo " + file.getFileName() + ": " + e.getMessage());
    }
    return p;
  }

  /** Mensagens ao jogador sobre o andamento das compras. */
  private final class View implements PurchaseView {
    @Override
    public void paid(Purchase purchase, Product product) {
      // Runs when the engine confirms a payment, messaging the buyer stored in the purchase.
      host.message(purchase.playerId, "§aPagamento confirmado! Entregando " + product.name() + ".");
    }

    @Override
    public void expired(Purchase purchase, boolean replacedByNewer) {
      // An expiry notice is sent only when the purchase was not replaced by a newer one.
      if (!replacedByNewer) {
        host.message(
            purchase.playerId,
            "§cSeu Pix expirou. Use /comprar " + purchase.sku + " para gerar outro.");
      }
    }

    /**
     * Payment while offline produces no message from this view.
     */
    @Override
    public void paidWhileOffline(Purchase purchase) {
    }
  }
}
