/*
 * Drives a Bukkit server through ServerFixture by issuing lines such as join, as, click, inv, drop
 * and map, and asserts on the output lines they print, while a QuamerelBackend loaded from the
 * sample catalog plays the shop side. Every test shares one fixture started once, so each test
 * uses its own player names to keep output and inventories apart. Each step takes a position from
 * run or mark and awaits fragments only after it, so lines from earlier steps cannot satisfy a
 * later wait. Payments and expiries are pushed from the backend with pay and expire, and the test
 * then waits for the plug-in's reaction in chat.
 */
package dev.quamerel.minecraft.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import dev.quamerel.minecraft.ServerFixture;
import dev.quamerel.minecraft.libs.zxing.BarcodeFormat;
import dev.quamerel.minecraft.libs.zxing.BinaryBitmap;
import dev.quamerel.minecraft.libs.zxing.NotFoundException;
import dev.quamerel.minecraft.libs.zxing.RGBLuminanceSource;
import dev.quamerel.minecraft.libs.zxing.common.BitMatrix;
import dev.quamerel.minecraft.libs.zxing.common.HybridBinarizer;
import dev.quamerel.minecraft.libs.zxing.qrcode.QRCodeReader;
import dev.quamerel.minecraft.libs.zxing.qrcode.QRCodeWriter;
import dev.quamerel.stubs.quamerel.QuamerelBackend;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;
import javax.imageio.ImageIO;
import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The legacy path's shop, started with a saved key against the stand-in backend's sample catalog. */
class LegacyShopTest {

  /**
   * Created once in start and stopped in stop, so open Pix orders, maps and queued runs from one
   * test are still present in the next.
   */
  static ServerFixture f;

  @BeforeAll
  static void start(@TempDir Path dir) throws Exception {
    // The catalog path is relative to the working directory, so tests must run from the module
    // folder.
    f = new ServerFixture(dir, QuamerelBackend.start(0, Path.of("../stubs/quamerel/catalog.json")), true, true);
    // The status command is repeated until it reports the three sample products, so no test starts
    // before the catalog has loaded.
    f.until("quamerel status", "Catálogo: 3 produto(s)");
    f.loadLate();
  }

  @AfterAll
  static void stop() {
    f.stop();
  }

  /** The QR code in a rendered map. */
  static String qr(String file) throws Exception {
    BufferedImage img = ImageIO.read(f.dir.resolve(file).toFile());
    // Reads every pixel as packed ARGB ints, row by row, with the scan width equal to the image
    // width, which is the layout RGBLuminanceSource takes.
    int[] px = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
    RGBLuminanceSource source = new RGBLuminanceSource(img.getWidth(), img.getHeight(), px);
    // HybridBinarizer turns luminance into black and white before QRCodeReader decodes, and decode
    // throws NotFoundException when no code is present, which the map-sweep test relies on.
    return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
  }

  /**
   * Clicking slot 0 of the shop chest buys the VIP product: the menu closes, a Pix line with the
   * checkout link appears and a filled map lands in slot 0. Paying on the backend then delivers
   * the product, removes the map and runs its command exactly once.
   */
  @Test
  void menuClickBuysAndPaidIsDeliveredOnceToldAndMapRemoved() throws Exception {
    f.run("join Lia");
    f.await(f.run("as Lia /comprar"), "@Lia open: CHEST 9 Loja");
    int from = f.run("inv Lia");
    // The price shows as R$ 19,90 for the 1990-cent amount, formatted as in MoneyTest.
    f.await(from, "@Lia inv: top 0 DIAMOND x1 name=\"§bVIP 30 dias\" lore=[§aR$ 19,90, §7Clique para comprar] enchants=");
    f.await(from, "@Lia inv: top 2 BREAD x8 name=\"§bKit Boas-Vindas\"");

    from = f.run("click Lia 0");
    f.await(from, "@Lia close: CHEST");
    f.await(from, "@Lia chat: §7Gerando Pix de R$ 19,90...");
    String line = f.await(from, "@Lia chat: §f§bPix de R$ 19,90 - expira em ");
    // Keeps only the word characters after /checkout/, so for a line containing
    // .../checkout/abc123 the order id is abc123.
    String order = line.replaceAll(".*/checkout/(\\w+).*", "$1");
    f.await(f.run("inv Lia"), "@Lia inv: slot 0 FILLED_MAP x1");
    // from is the click's position, so the menu listing printed before the click is not counted.
    assertEquals(0, f.count(from, "DIAMOND x1 name"), "nothing leaves the menu");

    // mark takes the current output position without running a command, so the waits below see
    // only lines caused by the payment.
    from = f.mark();
    f.backend.pay(order);
    f.await(from, "@Lia chat: §aPagamento confirmado! Entregando VIP 30 dias.");
    f.await(from, "@Lia chat: §aSeu VIP 30 dias chegou!");
    assertEquals(0, f.count(f.run("inv Lia"), "FILLED_MAP"));
    List<JsonObject> acks = f.acks("command", "say Lia agora é VIP!");
    assertEquals(1, acks.size());
    assertEquals("ok", acks.get(0).get("status").getAsString());
    // Counting from 0 scans the whole output, so a second broadcast from any earlier point would
    // fail this.
    assertEquals(1, f.count(0, "@Lia chat: [Server] Lia agora é VIP!"));
  }

  /**
   * buy returns the order id in [0] and the Pix copy code in [1]. Buying the same SKU again while
   * it is unpaid shows the open Pix again instead of creating one, and expiry removes the map and
   * tells the player how to buy again.
   */
  @Test
  void buySkuGivesMapAndPaymentLineReshowsOpenPixAndTellsExpiry() throws Exception {
    int from = f.mark();
    String[] pix = f.buy("Rui", "kit-ferro");
    f.await(from, "@Rui chat: §7Gerando Pix de R$ 9,90...");
    assertTrue(pix[1].startsWith("000201"), pix[1]);
    f.await(from, "@Rui chat: §7Segure o mapa para ver o QR Code.");
    f.await(f.run("inv Rui"), "@Rui inv: slot 0 FILLED_MAP x1 map=");

    // No Gerando Pix line and still a single map show the open order was reused rather than a new
    // one made.
    from = f.run("as Rui /comprar kit-ferro");
    f.await(from, "@Rui chat: §eVocê já tem um Pix aguardando pagamento:");
    f.await(from, "/checkout/" + pix[0]);
    assertEquals(0, f.count(from, "Gerando Pix"));
    assertEquals(1, f.count(f.run("inv Rui"), "FILLED_MAP"));

    from = f.mark();
    f.backend.expire(pix[0]);
    f.await(from, "@Rui chat: §cSeu Pix expirou. Use /comprar kit-ferro para gerar outro.");
    assertEquals(0, f.count(f.run("inv Rui"), "FILLED_MAP"));
    // The renderer is built from a freshly encoded matrix and run for Rui; the test fails only if
    // rendering throws.
    BitMatrix qr = new QRCodeWriter().encode("000201", BarcodeFormat.QR_CODE, 0, 0);
    f.render("Rui", id -> new QrRenderer(qr, "Poção", id, () -> true));
  }

  /**
   * The checks run in this order: no nick prints usage, a nick with a character outside the
   * allowed set is refused, the buyer's own name is matched regardless of case, and a non-giftable
   * SKU is refused before any Pix is made. Without a package a menu opens listing only giftable
   * products, so slot 1 stays empty.
   */
  @Test
  void giftRules() {
    f.run("join Ana");
    f.run("join Bia");
    f.await(f.run("as Ana /comprar presentear"), "@Ana chat: §eUse /comprar presentear <nick> [pacote]");
    f.await(f.run("as Ana /comprar presentear Bia! vip"), "@Ana chat: §cNick inválido.");
    f.await(f.run("as Ana /comprar presentear ana vip"), "@Ana chat: §cVocê não pode presentear a si mesmo.");
    f.await(f.run("as Ana /comprar presentear Bia kit-ferro"), "@Ana chat: §cEste pacote não pode ser presenteado.");

    f.await(f.run("as Ana /comprar presentear Bia"), "@Ana open: CHEST 9 Presente para Bia");
    int from = f.run("inv Ana");
    f.await(from, "@Ana inv: top 0 DIAMOND x1 name=\"§bVIP 30 dias\" lore=[§aR$ 19,90, §7Clique para presentear]");
    assertEquals(0, f.count(from, "@Ana inv: top 1 "));
    from = f.run("click Ana 0");
    f.await(from, "@Ana chat: §dPresente para Bia: VIP 30 dias");
    String order = f.await(from, "@Ana chat: §f§bPix de R$ 19,90").replaceAll(".*/checkout/(\\w+).*", "$1");
    f.backend.expire(order);
    f.await(from, "@Ana chat: §cSeu Pix expirou.");
  }

  @Test
  void tabCompletion() {
    f.run("join Eva");
    f.run("join Ivo");
    f.await(f.run("tab Eva /comprar "), "@Eva tab: [vip, kit-ferro, boas-vindas, presentear]");
    f.await(f.run("tab Eva /comprar k"), "@Eva tab: [kit-ferro]");
    f.await(f.run("tab Eva /comprar presentear I"), "@Eva tab: [Ivo]");
    f.await(f.run("tab Eva /comprar presentear Ivo "), "@Eva tab: [vip]");
    f.await(f.run("tab Eva /quamerel "), "@Eva tab: [status, secret, connect]");
  }

  /**
   * 2304 stone is 36 stacks of 64, filling every main inventory slot, so the queued give needing 1
   * slot waits and prompts the player. Dropping frees a slot, after which the give runs and its
   * ack carries the server's command output.
   */
  @Test
  void queuedGiveWaitsForSlotsThenRunsAckedAndTold() throws Exception {
    f.run("join Zoe");
    f.run("give Zoe stone 2304");
    int from = f.mark();
    // The boolean marks that the recipient Zoe must be online, 1 is the slots the run needs, and
    // Brinde is the name used in the messages.
    String run = f.backend.queue("give Zoe diamond 2", null, "Zoe", true, 1, "Brinde");
    f.await(from, "@Zoe chat: §eLibere 1 espaços no inventário para receber sua compra.");
    f.run("drop Zoe");
    JsonObject ok = f.acks("id", run).get(0);
    assertEquals("ok", ok.get("status").getAsString());
    assertEquals("Gave 2 [Diamond] to Zoe", ok.get("output").getAsString());
    f.await(from, "@Zoe chat: §aSeu Brinde chegou!");
    f.await(f.run("inv Zoe"), "@Zoe inv: slot 0 DIAMOND x2");

    // A command the server rejects is acked failed with the server's reply in error; the quebrado
    // command prints a line and then fails, and its ack keeps that line in output and the failure
    // in error.
    JsonObject failed = f.acks("id", f.backend.queue("give Zoe pedra_lunar", null, null, false, 0, null)).get(0);
    assertEquals("failed", failed.get("status").getAsString());
    assertEquals("O servidor respondeu: Unknown item 'minecraft:pedra_lunar'", failed.get("error").getAsString());
    JsonObject thrown = f.acks("id", f.backend.queue("quebrado ouro", null, null, false, 0, null)).get(0);
    assertEquals("O servidor respondeu: Baú trancado", thrown.get("error").getAsString());
    assertEquals("Abrindo o baú de ouro...", thrown.get("output").getAsString());
  }

  /**
   * Max rejoins with a full inventory while a delivery needing 1 slot is queued, and is told about
   * it as he joins.
   */
  @Test
  void pendingDeliveriesToldOnJoin() {
    f.run("join Max");
    f.run("give Max stone 2304");
    f.run("quit Max");
    f.backend.queue("give Max diamond 1", null, "Max", true, 1, "VIP 30 dias");
    f.await(f.run("join Max"), "@Max chat: §eVocê tem VIP 30 dias esperando. Libere 1 espaços no inventário.");
  }

  /**
   * The Pix map can't be dropped or moved into another container by click or shift-click. A copy
   * handed to another player renders no readable QR and is taken from them after they rejoin.
   */
  @Test
  void mapStaysPutAndIsSweptFromOthersWhoSeeANotice() throws Exception {
    f.run("join Hal");
    String[] pix = f.buy("Gil", "vip");
    int from = f.run("drop Gil");
    f.await(from, "@Gil chat: §7O mapa do Pix não pode ser descartado.");

    f.onMain(() -> Bukkit.getServer().getPlayerExact("Gil").openInventory(Bukkit.createInventory(null, 27, "Baú")));
    // With a 27-slot chest open, raw slots 0–26 are the chest, 27–53 the main inventory and 54
    // onward the hotbar, so 54 is hotbar slot 0 where the map sits.
    f.run("click Gil 54");
    f.run("click Gil 54 shift");
    from = f.run("inv Gil");
    // An empty cursor and no chest item show that neither click picked up or moved the map.
    f.await(from, "@Gil inv: cursor empty");
    f.await(from, "@Gil inv: slot 0 FILLED_MAP");
    assertEquals(0, f.count(from, "@Gil inv: top "));

    f.run("map Gil gil.png");
    assertEquals(pix[1], qr("gil.png"));
    f.onMain(() -> {
      ItemStack map = Bukkit.getServer().getPlayerExact("Gil").getInventory().getItem(0);
      // A clone gives Hal an identical map while Gil keeps his own.
      Bukkit.getServer().getPlayerExact("Hal").getInventory().setItem(0, map.clone());
      return f.run("map Hal hal.png");
    });
    // Hal's render holds no decodable QR, so only the buyer's view shows the code.
    assertThrows(NotFoundException.class, () -> qr("hal.png"));
    f.run("quit Hal");
    f.run("join Hal");
    // Polls for up to ServerFixture.WAIT, because the map is not guaranteed to be gone by the time
    // the join line returns.
    long end = System.nanoTime() + ServerFixture.WAIT.toNanos();
    while (f.count(f.run("inv Hal"), "FILLED_MAP") > 0 && System.nanoTime() < end) {
      Thread.sleep(200);
    }
    assertEquals(0, f.count(f.run("inv Hal"), "FILLED_MAP"));
    from = f.mark();
    f.backend.expire(pix[0]);
    f.await(from, "@Gil chat: §cSeu Pix expirou.");
  }

  /**
   * Stops and restarts the server in the same directory. The map keeps its map id and still
   * renders the same Pix code, and the open order is listed by status again and still reacts to
   * expiry.
   */
  @Test
  void restartKeepsPurchasesAndRestoresMaps() throws Exception {
    String[] pix = f.buy("Nia", "kit-ferro");
    // Keeps only map= and its digits, for example map=3; the trailing space in the later wait
    // stops map=3 from matching map=31.
    String map = f.await(f.run("inv Nia"), "@Nia inv: slot 0 FILLED_MAP x1 map=").replaceAll(".*(map=\\d+).*", "$1");
    f.server.stop();
    f.start();
    f.until("quamerel status", "Catálogo: 3 produto(s)");
    f.run("join Nia");
    f.await(f.run("inv Nia"), "@Nia inv: slot 0 FILLED_MAP x1 " + map + " ");
    f.run("map Nia nia.png");
    assertEquals(pix[1], qr("nia.png"));
    // The status line lists open orders as id, player and SKU.
    f.until("quamerel status", " " + pix[0] + " Nia kit-ferro");
    int from = f.mark();
    f.backend.expire(pix[0]);
    f.await(from, "@Nia chat: §cSeu Pix expirou.");
  }
}
