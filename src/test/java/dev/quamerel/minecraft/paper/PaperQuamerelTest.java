/*
 * Runs the Paper plug-in end to end in one server shared by every test: start() brings it up once,
 * reads the pairing code from the console and pairs it through the backend. Tests type console
 * lines with f.run, which returns an output index, then await fragments from that index: chat,
 * titles, boss bars, sounds, inventory listings. Each test uses its own nicks so shared output
 * cannot match the wrong test, and the shared clock lets one test make an order that is nearly
 * due.
 */
package dev.quamerel.minecraft.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import dev.quamerel.minecraft.ServerFixture;
import dev.quamerel.minecraft.libs.zxing.BarcodeFormat;
import dev.quamerel.minecraft.libs.zxing.common.BitMatrix;
import dev.quamerel.minecraft.libs.zxing.qrcode.QRCodeWriter;
import dev.quamerel.minecraft.paper.commands.AdminCommand;
import dev.quamerel.minecraft.paper.map.QrRenderer;
import dev.quamerel.stubs.quamerel.QuamerelBackend;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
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

  /**
   * Handed to the backend in start(), so moving by re-dates every order made afterwards; the test
   * that moves it resets it in a finally block.
   */
  static final Shifted clock = new Shifted();
  static ServerFixture f;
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
      // With by at 14m45s, the backend reads a time 14m45s earlier than the real one.
      return Instant.now().minus(by);
    }
  }

  @BeforeAll
  static void start(@TempDir Path dir) throws Exception {
    // The backend gets the shifted clock, so the dates on its orders follow clock.by.
    f = new ServerFixture(dir,
        QuamerelBackend.start(0, Path.of("../stubs/quamerel/catalog.json"), null, clock), false, false);
    f.loadLate();
    // Keeps the single word after 'cole o código ': '... cole o código AB12 no painel' gives AB12.
    code = f.await(0, "cole o código ").replaceAll(".*cole o código (\\w+) .*", "$1");
    f.run("join Nop");
    // Nop joins plain and Op as op; only Op is expected to be shown the code in chat.
    f.await(f.run("join Op op"), "@Op chat: Código da Quamerel: " + code);
    // Claiming the code for 'Survival' completes pairing from the backend's side.
    f.backend.claim(code, "Survival");
    f.await(0, "@Op chat: Loja conectada: Loja Exemplo · Survival");
    // Waits until status reports the 3-product catalog, which the menu and tab tests rely on.
    f.until("quamerel status", "Catálogo: 3 produto(s)");
  }

  @AfterAll
  static void stop() {
    f.stop();
  }

  @Test
  void startWithoutKeyShowsCodeOnConsoleAndHintsOpsOnly() {
    f.await(0, "[INFO] [Quamerel] Quamerel ativo. Pix abertos: 0");
    f.await(0, "[WARN] [Quamerel] Conecte este servidor à Quamerel");
    assertEquals(0, f.count(0, "@Nop chat: Código da Quamerel"));
  }

  @Test
  void adminSecretFromConsoleOnlyRconNoticeStatusListsOpenPixConnect() throws Exception {
    // The first element of buy's result is the order id; status lists it with buyer and product.
    String order = f.buy("Ana", "vip")[0];
    f.await(f.run("quamerel status"), "[INFO]  " + order + " Ana vip");
    int from = f.run("as Ana /quamerel secret rck_x");
    f.run("as Ana /quamerel connect");
    assertEquals(2, f.count(from, "@Ana chat: Use no console do servidor."));

    List<String> told = new ArrayList<>();
    // An op remote console that records what it is told, to prove it hears only the validating
    // notice.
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
    String key = f.backend.issueKey("Painel");
    from = f.mark();
    f.onMain(() -> Bukkit.getServer().dispatchCommand(rcon, "quamerel secret " + key));
    f.await(from, "[INFO] [Quamerel] Conectado: Painel · projeto Loja Exemplo");
    assertEquals(List.of(AdminCommand.VALIDATING), told);
    f.until("quamerel status", "Servidor: Painel · projeto Loja Exemplo");
    f.await(f.run("quamerel secret rck_desconhecida"), "Chave inválida ou revogada");
    from = f.run("quamerel connect");
    f.await(from, "Gerando código de pareamento");
    f.await(from, "[WARN] [Quamerel] Conecte este servidor à Quamerel");
  }

  @Test
  void menuShowsCatalogAndClickBuys() {
    f.run("join Bia");
    f.await(f.run("as Bia /comprar"), "@Bia open: CHEST 9 Loja");
    int from = f.run("inv Bia");
    f.await(from, "@Bia inv: top 0 DIAMOND x1 name=\"§bVIP 30 dias\" lore=[§aR$ 19,90, §7Clique para comprar] glint=true");
    f.await(from, "@Bia inv: top 2 BREAD x8 name=\"§bKit Boas-Vindas\"");
    // Clicking slot 1 buys the R$ 9,90 product: the menu closes before the Pix is generated and
    // shown.
    from = f.run("click Bia 1");
    f.await(from, "@Bia close: CHEST");
    f.await(from, "@Bia chat: §7Gerando Pix de R$ 9,90...");
    f.await(from, "@Bia chat: §bPix de R$ 9,90");
    assertEquals(0, f.count(f.run("inv Bia"), "IRON_SWORD"));
  }

  @Test
  void buyHandsMapPaymentLineTitleAndBarThenReshowsOpenPix() throws Exception {
    int from = f.mark();
    String[] pix = f.buy("Caio", "vip");
    // Pins price and countdown; the same line must carry a copy button with the Pix code (buy's
    // second element) and a checkout link from backend URL and order id.
    String line = f.await(from, "@Caio chat: §bPix de R$ 19,90 - expira em 14 min.");
    assertTrue(line.contains("[Copiar Pix]{click copy_to_clipboard: " + pix[1] + "}"), line);
    assertTrue(line.contains("[Abrir checkout]{click open_url: " + f.backend.url() + "/checkout/" + pix[0] + "}"), line);
    f.await(from, "@Caio title: §a§lPergaminho de Pix | §eEscaneie o QR no mapa");
    // The bar line carries its id after '#'; a new order's bar starts full, green and notched.
    assertTrue(f.await(from, "@Caio bossbar: #").contains("show progress=1.00 color=GREEN overlay=NOTCHED_10"));
    f.await(f.run("inv Caio"), "@Caio inv: slot 0 FILLED_MAP x1 map=");

    // Buying again while a Pix is open reshows it: no 'Gerando' line and still one map.
    from = f.run("as Caio /comprar vip");
    f.await(from, "@Caio chat: §eVocê já tem um Pix aguardando pagamento:");
    f.await(from, "@Caio chat: §bPix de R$ 19,90");
    assertEquals(0, f.count(from, "Gerando"));
    assertEquals(1, f.count(f.run("inv Caio"), "FILLED_MAP"));
    // A zero size gives the QR at its smallest; render gets a QrRenderer factory per map id.
    BitMatrix qr = new QRCodeWriter().encode("000201", BarcodeFormat.QR_CODE, 0, 0);
    f.render("Caio", id -> new QrRenderer(qr, "Poção", id, () -> true));
  }

  @Test
  void giftRulesAndGiftMenu() {
    f.run("join Gil");
    f.run("join Fabi");
    // Each gift rule has its own error: missing nick, a nick with '!', the giver's own nick, a
    // product not giftable.
    f.await(f.run("as Fabi /comprar presentear"), "@Fabi chat: §eUse /comprar presentear <nick> [pacote]");
    f.await(f.run("as Fabi /comprar presentear Gi!l vip"), "@Fabi chat: §cNick inválido.");
    f.await(f.run("as Fabi /comprar presentear fabi vip"), "@Fabi chat: §cVocê não pode presentear a si mesmo.");
    f.await(f.run("as Fabi /comprar presentear Gil kit-ferro"), "@Fabi chat: §cEste pacote não pode ser presenteado.");
    f.await(f.run("as Fabi /comprar presentear Gil"), "@Fabi open: CHEST 9 Presente para Gil");
    int from = f.run("inv Fabi");
    f.await(from, "@Fabi inv: top 0 DIAMOND x1 name=\"§bVIP 30 dias\" lore=[§aR$ 19,90, §7Clique para presentear]");
    assertEquals(1, f.count(from, "@Fabi inv: top "));
    from = f.run("click Fabi 0");
    f.await(from, "@Fabi chat: §dPresente para Gil: VIP 30 dias");
    f.await(from, "@Fabi chat: §bPix de R$ 19,90");
  }

  @Test
  void tabCompletion() {
    f.run("join Rui");
    f.run("join Rosa");
    // Product ids plus presentear; then a nick prefix completes to online players, and after a
    // nick only giftable products are offered.
    f.await(f.run("tab Rui /comprar "), "@Rui tab: [vip, kit-ferro, boas-vindas, presentear]");
    f.await(f.run("tab Rui /comprar presentear Ro"), "@Rui tab: [Rosa]");
    f.await(f.run("tab Rui /comprar presentear Rosa "), "@Rui tab: [vip]");
    f.await(f.run("tab Rui /quamerel "), "@Rui tab: [status, secret, connect]");
  }

  @Test
  void paidShowsTitleTakesMapAndFireworkDoesNoHarm() {
    String order = f.buy("Duda", "vip")[0];
    int from = f.mark();
    f.backend.pay(order);
    f.await(from, "@Duda title: §a§lPagamento confirmado! | §fVIP 30 dias entregue");
    f.await(from, "@Duda firework: launch [BALL_LARGE");
    f.await(from, "@Duda damage: 5.0 by firework cancelled");
    f.await(from, "@Duda chat: §aSeu VIP 30 dias chegou!");
    assertEquals(0, f.count(f.run("inv Duda"), "FILLED_MAP"));
  }

  @Test
  void expiredShowsTitleAndMessage() {
    String order = f.buy("Edu", "kit-ferro")[0];
    int from = f.mark();
    f.backend.expire(order);
    // Both the title and chat name the product id, so the player can buy it again.
    f.await(from, "@Edu title: §c§lPix expirado | §7Use /comprar kit-ferro para gerar outro");
    f.await(from, "@Edu chat: §cSeu Pix expirou. Use /comprar kit-ferro para gerar outro.");
    assertEquals(0, f.count(f.run("inv Edu"), "FILLED_MAP"));
  }

  @Test
  void queuedGiveRunsThroughCapturingSender() throws Exception {
    int from = f.run("join Hugo");
    // The game's own reply to the give becomes the ack's output; the last queue argument names the
    // product in the chat notice.
    JsonObject ok = f.acks("id", f.backend.queue("give Hugo diamond 2", null, "Hugo", true, 1, "Brinde")).get(0);
    assertEquals("ok", ok.get("status").getAsString());
    assertEquals("Gave 2 [Diamond] to Hugo", ok.get("output").getAsString());
    f.await(from, "@Hugo chat: §aSeu Brinde chegou!");
    JsonObject red = f.acks("id", f.backend.queue("give Hugo unobtainium 1", null, "Hugo", true, 1, null)).get(0);
    assertEquals("failed", red.get("status").getAsString());
    // With an unknown item the game's reply counts as an error, so the ack fails and quotes that
    // reply.
    assertEquals("O jogo respondeu: Unknown item 'minecraft:unobtainium'", red.get("error").getAsString());
  }

  @Test
  void pluginCommandLateReplyOrThrowReadThroughConsoleCapture() throws Exception {
    // atrasado replies 200 ms later from another thread, yet its red reply still fails the ack, so
    // the capture must outlast the command's return.
    JsonObject late = f.acks("id", f.backend.queue("atrasado ouro", null, null, false, 0, null)).get(0);
    assertEquals("failed", late.get("status").getAsString());
    assertEquals("O servidor respondeu: Sem estoque de ouro.", late.get("error").getAsString());
    // The exception becomes the error, while the line sent before it stays as output.
    JsonObject thrown = f.acks("id", f.backend.queue("quebrado ouro", null, null, false, 0, null)).get(0);
    assertEquals("O servidor respondeu: Baú trancado", thrown.get("error").getAsString());
    assertEquals("Abrindo o baú de ouro...", thrown.get("output").getAsString());
  }

  @Test
  void pendingDeliveriesToldOnJoin() {
    f.backend.queue("give Ivo diamond 64", null, "Ivo", true, 40, "Baú de diamantes");
    // Ivo was not online when queued, so the notice comes on join; 40 is the fifth queue argument,
    // the free slots asked for.
    f.await(f.run("join Ivo"), "@Ivo chat: §eVocê tem Baú de diamantes esperando. Libere 40 espaços no inventário.");
  }

  @Test
  void mapGuardKeepsTheMapInHand() throws Exception {
    String order = f.buy("Jon", "vip")[0];
    int from = f.run("drop Jon");
    f.await(from, "@Jon chat: §7O mapa do Pix não pode ser descartado.");
    // Raw slot 36 is hotbar slot 0: the first click picks the map up, crafting slot 1 refuses it
    // so the cursor keeps it, and the last click puts it back.
    f.run("click Jon 36");
    f.run("click Jon 1");
    from = f.run("inv Jon");
    f.await(from, "@Jon inv: cursor FILLED_MAP");
    f.run("click Jon 36");

    Player jon = Bukkit.getServer().getPlayerExact("Jon");
    ItemStack map = jon.getInventory().getItemInMainHand();
    // Ways to hand the map on: clicking an entity, an armor stand, a decorated pot, or dragging it
    // into a chest; each must come back cancelled.
    List<Event> events = List.of(
        new PlayerInteractEntityEvent(jon, jon, EquipmentSlot.HAND),
        new PlayerInteractAtEntityEvent(jon, jon, EquipmentSlot.HAND),
        new PlayerArmorStandManipulateEvent(jon, jon, map, EquipmentSlot.HAND),
        new PlayerInteractEvent(jon, Action.RIGHT_CLICK_BLOCK, map, () -> Material.DECORATED_POT),
        new InventoryDragEvent(() -> Bukkit.createInventory(null, 9, "Baú"), map, Set.of(1)));
    for (Event e : events) {
      f.onMain(() -> {
        Bukkit.getPluginManager().callEvent(e);
        return null;
      });
      assertTrue(((Cancellable) e).isCancelled(), e.getClass().getSimpleName());
    }

    from = f.run("die Jon");
    f.run("respawn Jon");
    // Dying must drop no map, and after respawn it is back in slot 0, still naming the order.
    assertEquals(0, f.count(from, "@Jon drop: FILLED_MAP"));
    f.until("inv Jon", "@Jon inv: slot 0 FILLED_MAP x1 map=");
    assertTrue(f.await(f.run("inv Jon"), "FILLED_MAP").contains(order));
  }

  @Test
  void barCountsDownWithBellAndBeats() {
    int from = f.mark();
    // The order is dated 14m45s back, so it starts with about 15 seconds left; finally restores
    // real time for later tests.
    clock.by = Duration.ofMinutes(15).minusSeconds(15);
    try {
      f.buy("Lu", "vip");
    } finally {
      clock.by = Duration.ZERO;
    }
    String show = f.await(from, "@Lu bossbar: #");
    // The third word of the show line is '#' plus the bar's id, used to follow updates to this bar
    // alone.
    String bar = "@Lu bossbar: " + show.split(" ")[2];
    // The backend dates orders to the second, so the bar may start a little under full.
    assertTrue(show.matches(".* show progress=(1\\.00|0\\.9\\d) color=GREEN .*"), show);
    f.await(from, bar + " name=§a◆ §r§6§lPix R$ 19,90§r§f  ·  expira em §r§e00:1");
    f.await(from, "@Lu sound: minecraft:block.bell.use");
    f.await(from, "@Lu sound: minecraft:block.note_block.hat");
    f.await(from, bar + " color=YELLOW");
    f.await(from, bar + " color=RED");
    f.await(from, bar + " name=§cPix vencido  ·  confirmando pagamento...");
    assertEquals(1, f.count(from, "@Lu sound: minecraft:block.bell.use"));
  }
}
