package dev.quamerel.minecraft.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.quamerel.minecraft.paper.commands.AdminCommand;
import dev.quamerel.minecraft.stubs.paper.StandInServer;
import dev.quamerel.stubs.quamerel.QuamerelBackend;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Paper path's jobs: the stand-in server in this JVM (Java 21+, so the start class takes the
 * Paper path) runs the plug-in from target/classes, started without a key and paired through the
 * code it shows, against the stand-in backend; a test-only plug-in answers its command late.
 */
class PaperQuamerelTest {

  static final Duration WAIT = Duration.ofSeconds(30);
  static final Pattern PIX = Pattern.compile("copy_to_clipboard: ([^}]+)}.*/checkout/(\\w+)}");
  static final Shifted clock = new Shifted();
  static QuamerelBackend backend;
  static StandInServer server;
  static Plugin plugin;
  static String code;

  /** The backend's clock, moved back so that its orders are born near their end. */
  static final class Shifted extends Clock {
    volatile Duration by = Duration.ZERO;

    @Override
    public ZoneId getZone() {
      return ZoneOffset.UTC;
    }

    @Override
    public Clock withZone(ZoneId zone) {
      return this;
    }

    @Override
    public Instant instant() {
      return Instant.now().minus(by);
    }
  }

  @BeforeAll
  static void start(@TempDir Path dir) throws Exception {
    backend = QuamerelBackend.start(0, Path.of("../stubs/quamerel/catalog.json"), null, clock);
    Path data = Files.createDirectories(dir.resolve("plugins/Quamerel"));
    Files.writeString(data.resolve("config.yml"), "quamerel:\n  api-url: " + backend.url()
        + "\ndelivery:\n  interval-seconds: 1\n  wait-seconds: 1\npolling:\n  interval-seconds: 3\n");
    Path late = Files.createDirectories(dir.resolve("late"));
    Files.writeString(late.resolve("plugin.yml"), "name: Atrasado\nversion: 1\nmain: "
        + LatePlugin.class.getName() + "\ncommands:\n  atrasado: {}\n");
    server = StandInServer.start(dir);
    plugin = server.load(Path.of("target/classes"));
    server.load(late);
    code = await(0, "cole o código ").replaceAll(".*cole o código (\\w+) .*", "$1");
    run("join Nop");
    await(run("join Op op"), "@Op chat: Código da Quamerel: " + code);
    backend.claim(code, "Survival");
    await(0, "@Op chat: Loja conectada: Loja Exemplo · Survival");
    until("quamerel status", "Catálogo: 3 produto(s)");
  }

  @AfterAll
  static void stop() {
    server.stop();
    backend.stop();
  }

  static int run(String line) {
    return server.run(line);
  }

  static int mark() {
    return server.output().size();
  }

  static String await(int from, String fragment) {
    return server.await(from, fragment, WAIT);
  }

  static long count(int from, String fragment) {
    return server.output().stream().skip(from).filter(l -> l.contains(fragment)).count();
  }

  /** Runs a console line again and again until it prints a line with the fragment. */
  static String until(String line, String fragment) {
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

  /** Works on the server's main thread, as the game would. */
  static <T> T onMain(Supplier<T> work) throws Exception {
    CompletableFuture<T> done = new CompletableFuture<>();
    Bukkit.getGlobalRegionScheduler().execute(plugin, () -> {
      try {
        done.complete(work.get());
      } catch (RuntimeException e) {
        done.completeExceptionally(e);
      }
    });
    return done.get(WAIT.toSeconds(), TimeUnit.SECONDS);
  }

  /** The player joins and buys {@code sku}; gives the Pix code and the order id. */
  static String[] buy(String nick, String sku) {
    run("join " + nick);
    Matcher m = PIX.matcher(await(run("as " + nick + " /comprar " + sku), "@" + nick + " chat: §bPix de "));
    assertTrue(m.find());
    return new String[] {m.group(1), m.group(2)};
  }

  /** The ack the backend got for a run, once it comes. */
  static JsonObject ack(String id) throws InterruptedException {
    long end = System.nanoTime() + WAIT.toNanos();
    while (System.nanoTime() < end) {
      for (JsonElement a : JsonParser.parseString(backend.state()).getAsJsonObject().getAsJsonArray("acks")) {
        if (a.getAsJsonObject().get("id").getAsString().equals(id)) {
          return a.getAsJsonObject();
        }
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no ack for " + id);
  }

  @Test
  void startWithoutKeyShowsCodeOnConsoleAndHintsOpsOnly() {
    await(0, "[INFO] [Quamerel] Quamerel ativo. Pix abertos: 0");
    await(0, "[WARN] [Quamerel] Conecte este servidor à Quamerel");
    assertEquals(0, count(0, "@Nop chat: Código da Quamerel"));
  }

  @Test
  void adminSecretFromConsoleOnlyRconNoticeStatusListsOpenPixConnect() throws Exception {
    String order = buy("Ana", "vip")[1];
    await(run("quamerel status"), "[INFO]  " + order + " Ana vip");
    int from = run("as Ana /quamerel secret rck_x");
    run("as Ana /quamerel connect");
    assertEquals(2, count(from, "@Ana chat: Use no console do servidor."));

    List<String> told = new ArrayList<>();
    RemoteConsoleCommandSender rcon = new RemoteConsoleCommandSender() {
      @Override
      public void sendMessage(String message) {
        told.add(message);
      }

      @Override
      public String getName() {
        return "Rcon";
      }

      @Override
      public boolean isOp() {
        return true;
      }
    };
    String key = backend.issueKey("Painel");
    from = mark();
    onMain(() -> Bukkit.getServer().dispatchCommand(rcon, "quamerel secret " + key));
    await(from, "[INFO] [Quamerel] Conectado: Painel · projeto Loja Exemplo");
    assertEquals(List.of(AdminCommand.VALIDATING), told);
    until("quamerel status", "Servidor: Painel · projeto Loja Exemplo");
    await(run("quamerel secret rck_desconhecida"), "Chave inválida ou revogada");
    from = run("quamerel connect");
    await(from, "Gerando código de pareamento");
    await(from, "[WARN] [Quamerel] Conecte este servidor à Quamerel");
  }

  @Test
  void menuShowsCatalogAndClickBuys() {
    run("join Bia");
    await(run("as Bia /comprar"), "@Bia open: CHEST 9 Loja");
    int from = run("inv Bia");
    await(from, "@Bia inv: top 0 DIAMOND x1 name=\"§bVIP 30 dias\" lore=[§aR$ 19,90, §7Clique para comprar] glint=true");
    await(from, "@Bia inv: top 2 BREAD x8 name=\"§bKit Boas-Vindas\"");
    from = run("click Bia 1");
    await(from, "@Bia close: CHEST");
    await(from, "@Bia chat: §7Gerando Pix de R$ 9,90...");
    await(from, "@Bia chat: §bPix de R$ 9,90");
    assertEquals(0, count(run("inv Bia"), "IRON_SWORD"));
  }

  @Test
  void buyHandsMapPaymentLineTitleAndBarThenReshowsOpenPix() {
    int from = mark();
    String[] pix = buy("Caio", "vip");
    String line = await(from, "@Caio chat: §bPix de R$ 19,90 - expira em 14 min.");
    assertTrue(line.contains("[Copiar Pix]{click copy_to_clipboard: " + pix[0] + "}"), line);
    assertTrue(line.contains("[Abrir checkout]{click open_url: " + backend.url() + "/checkout/" + pix[1] + "}"), line);
    await(from, "@Caio title: §a§lPergaminho de Pix | §eEscaneie o QR no mapa");
    assertTrue(await(from, "@Caio bossbar: #").contains("show progress=1.00 color=GREEN overlay=NOTCHED_10"));
    await(run("inv Caio"), "@Caio inv: slot 0 FILLED_MAP x1 map=");

    from = run("as Caio /comprar vip");
    await(from, "@Caio chat: §eVocê já tem um Pix aguardando pagamento:");
    await(from, "@Caio chat: §bPix de R$ 19,90");
    assertEquals(0, count(from, "Gerando"));
    assertEquals(1, count(run("inv Caio"), "FILLED_MAP"));
  }

  @Test
  void giftRulesAndGiftMenu() {
    run("join Gil");
    run("join Fabi");
    await(run("as Fabi /comprar presentear"), "@Fabi chat: §eUse /comprar presentear <nick> [pacote]");
    await(run("as Fabi /comprar presentear Gi!l vip"), "@Fabi chat: §cNick inválido.");
    await(run("as Fabi /comprar presentear fabi vip"), "@Fabi chat: §cVocê não pode presentear a si mesmo.");
    await(run("as Fabi /comprar presentear Gil kit-ferro"), "@Fabi chat: §cEste pacote não pode ser presenteado.");
    await(run("as Fabi /comprar presentear Gil"), "@Fabi open: CHEST 9 Presente para Gil");
    int from = run("inv Fabi");
    await(from, "@Fabi inv: top 0 DIAMOND x1 name=\"§bVIP 30 dias\" lore=[§aR$ 19,90, §7Clique para presentear]");
    assertEquals(1, count(from, "@Fabi inv: top "));
    from = run("click Fabi 0");
    await(from, "@Fabi chat: §dPresente para Gil: VIP 30 dias");
    await(from, "@Fabi chat: §bPix de R$ 19,90");
  }

  @Test
  void tabCompletion() {
    run("join Rui");
    run("join Rosa");
    await(run("tab Rui /comprar "), "@Rui tab: [vip, kit-ferro, boas-vindas, presentear]");
    await(run("tab Rui /comprar presentear Ro"), "@Rui tab: [Rosa]");
    await(run("tab Rui /comprar presentear Rosa "), "@Rui tab: [vip]");
    await(run("tab Rui /quamerel "), "@Rui tab: [status, secret, connect]");
  }

  @Test
  void paidShowsTitleTakesMapAndFireworkDoesNoHarm() {
    String order = buy("Duda", "vip")[1];
    int from = mark();
    backend.pay(order);
    await(from, "@Duda title: §a§lPagamento confirmado! | §fVIP 30 dias entregue");
    await(from, "@Duda firework: launch [BALL_LARGE");
    await(from, "@Duda damage: 5.0 by firework cancelled");
    await(from, "@Duda chat: §aSeu VIP 30 dias chegou!");
    assertEquals(0, count(run("inv Duda"), "FILLED_MAP"));
  }

  @Test
  void expiredShowsTitleAndMessage() {
    String order = buy("Edu", "kit-ferro")[1];
    int from = mark();
    backend.expire(order);
    await(from, "@Edu title: §c§lPix expirado | §7Use /comprar kit-ferro para gerar outro");
    await(from, "@Edu chat: §cSeu Pix expirou. Use /comprar kit-ferro para gerar outro.");
    assertEquals(0, count(run("inv Edu"), "FILLED_MAP"));
  }

  @Test
  void queuedGiveRunsThroughCapturingSender() throws Exception {
    int from = run("join Hugo");
    JsonObject ok = ack(backend.queue("give Hugo diamond 2", null, "Hugo", true, 1, "Brinde"));
    assertEquals("ok", ok.get("status").getAsString());
    assertEquals("Gave 2 [Diamond] to Hugo", ok.get("output").getAsString());
    await(from, "@Hugo chat: §aSeu Brinde chegou!");
    JsonObject red = ack(backend.queue("give Hugo unobtainium 1", null, "Hugo", true, 1, null));
    assertEquals("failed", red.get("status").getAsString());
    assertEquals("O jogo respondeu: Unknown item 'minecraft:unobtainium'", red.get("error").getAsString());
  }

  @Test
  void pluginCommandLateReplyReadThroughConsoleCapture() throws Exception {
    JsonObject late = ack(backend.queue("atrasado ouro", null, null, false, 0, null));
    assertEquals("failed", late.get("status").getAsString());
    assertEquals("O servidor respondeu: Sem estoque de ouro.", late.get("error").getAsString());
  }

  @Test
  void pendingDeliveriesToldOnJoin() {
    backend.queue("give Ivo diamond 64", null, "Ivo", true, 40, "Baú de diamantes");
    await(run("join Ivo"), "@Ivo chat: §eVocê tem Baú de diamantes esperando. Libere 40 espaços no inventário.");
  }

  @Test
  void mapGuardKeepsTheMapInHand() throws Exception {
    String order = buy("Jon", "vip")[1];
    int from = run("drop Jon");
    await(from, "@Jon chat: §7O mapa do Pix não pode ser descartado.");
    run("click Jon 36");
    run("click Jon 1");
    from = run("inv Jon");
    await(from, "@Jon inv: cursor FILLED_MAP");
    run("click Jon 36");

    Player jon = Bukkit.getServer().getPlayerExact("Jon");
    ItemStack map = jon.getInventory().getItemInMainHand();
    List<Event> events = List.of(
        new PlayerInteractEntityEvent(jon, jon, EquipmentSlot.HAND),
        new PlayerInteractAtEntityEvent(jon, jon, EquipmentSlot.HAND),
        new PlayerArmorStandManipulateEvent(jon, jon, map, EquipmentSlot.HAND),
        new PlayerInteractEvent(jon, Action.RIGHT_CLICK_BLOCK, map, () -> Material.DECORATED_POT),
        new InventoryDragEvent(() -> Bukkit.createInventory(null, 9, "Baú"), map, Set.of(1)));
    for (Event e : events) {
      onMain(() -> {
        Bukkit.getPluginManager().callEvent(e);
        return null;
      });
      assertTrue(((Cancellable) e).isCancelled(), e.getClass().getSimpleName());
    }

    from = run("die Jon");
    run("respawn Jon");
    assertEquals(0, count(from, "@Jon drop: FILLED_MAP"));
    until("inv Jon", "@Jon inv: slot 0 FILLED_MAP x1 map=");
    assertTrue(await(run("inv Jon"), "FILLED_MAP").contains(order));
  }

  @Test
  void barCountsDownWithBellAndBeats() {
    int from = mark();
    clock.by = Duration.ofMinutes(15).minusSeconds(15);
    try {
      buy("Lu", "vip");
    } finally {
      clock.by = Duration.ZERO;
    }
    String show = await(from, "@Lu bossbar: #");
    String bar = "@Lu bossbar: " + show.split(" ")[2];
    assertTrue(show.contains("show progress=1.00 color=GREEN"), show);
    await(from, bar + " name=§a◆ §r§6§lPix R$ 19,90§r§f  ·  expira em §r§e00:1");
    await(from, "@Lu sound: minecraft:block.bell.use");
    await(from, "@Lu sound: minecraft:block.note_block.hat");
    await(from, bar + " color=YELLOW");
    await(from, bar + " color=RED");
    await(from, bar + " name=§cPix vencido  ·  confirmando pagamento...");
    assertEquals(1, count(from, "@Lu sound: minecraft:block.bell.use"));
  }
}
