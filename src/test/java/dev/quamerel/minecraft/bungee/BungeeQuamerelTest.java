/*
 * Runs the proxy plug-in inside StubProxy against a QuamerelBackend. A config file points the
 * plug-in at the backend and shortens its intervals, and pairing happens by reading the code
 * announced on the console and claiming it on the backend. Tests act through proxy.run lines
 * (join, as, tab and console commands) and wait on rendered chat, where clickable text appears as
 * [label]{ACTION value | hover}. Pairing, catalog loading and acks arrive on their own schedule,
 * so until and ack poll rather than read once.
 */
package dev.quamerel.minecraft.bungee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.quamerel.stubs.bungee.StubProxy;
import dev.quamerel.stubs.quamerel.QuamerelBackend;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The proxy plug-in's jobs, run as BungeeCord runs it: the stand-in proxy loads the harness from
 * target/classes and the plug-in talks to the stand-in backend. One proxy per JVM, so one fixture:
 * started without a key, paired through the code it announced.
 */
class BungeeQuamerelTest {

  /**
   * The upper bound for every wait in this class; 20 seconds covers several rounds of the 3-second
   * polling interval.
   */
  static final Duration WAIT = Duration.ofSeconds(20);
  static QuamerelBackend backend;
  static StubProxy proxy;
  static String code;

  @BeforeAll
  static void start(@TempDir Path dir) throws Exception {
    backend = QuamerelBackend.start(0, Path.of("../stubs/quamerel/catalog.json"));
    Path data = Files.createDirectories(dir.resolve("plugins/Quamerel"));
    // The 1-second delivery interval and 3-second polling interval make queued runs and order
    // changes show up quickly.
    Files.writeString(data.resolve("config.properties"), "api-url=" + backend.url()
        + "\ndelivery.interval-seconds=1\ndelivery.wait-seconds=0\npolling.interval-seconds=3\n");
    proxy = StubProxy.start(dir, Path.of("target/classes"));
    // Split on spaces, the line reads [console], Código, da, Quamerel:, then the code, so index 4
    // is the code.
    code = proxy.await(0, "[console] Código da Quamerel: ", WAIT).split(" ")[4];
    // The name Proxy given to the claim appears later in the Loja conectada line.
    backend.claim(code, "Proxy");
    proxy.await(0, "[console] Loja conectada: Loja Exemplo", WAIT);
    until("quamerel status", "[console] Catálogo: 3 produto(s)");
  }

  @AfterAll
  static void stop() {
    proxy.stop();
    backend.stop();
  }

  /** Runs a console line again and again until it prints a line with the fragment. */
  static String until(String line, String fragment) {
    long end = System.nanoTime() + WAIT.toNanos();
    while (true) {
      try {
        // Each try waits only 500 ms on fresh output; a miss surfaces as IllegalStateException,
        // which is swallowed until WAIT has passed and then rethrown.
        return proxy.await(proxy.run(line), fragment, Duration.ofMillis(500));
      } catch (IllegalStateException e) {
        if (System.nanoTime() > end) {
          throw e;
        }
      }
    }
  }

  /** The ack the backend got for a run, once it comes. */
  static JsonObject ack(String id) throws InterruptedException {
    long end = System.nanoTime() + WAIT.toNanos();
    while (System.nanoTime() < end) {
      // Each round re-reads the backend's whole state and scans its acks array for the run id,
      // sleeping 100 ms between rounds.
      for (JsonElement a : JsonParser.parseString(backend.state()).getAsJsonObject().getAsJsonArray("acks")) {
        if (a.getAsJsonObject().get("id").getAsString().equals(id)) {
          return a.getAsJsonObject();
        }
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no ack for " + id);
  }

  /**
   * The code in the warning must be the one start parsed, and the following space stops a longer
   * code from matching.
   */
  @Test
  void startWithoutKeyAnnouncesPairingCodeToConsole() {
    assertTrue(proxy.lines(0).stream().anyMatch(l -> l.startsWith("[WARNING] [Quamerel] Conecte este servidor")
        && l.contains("cole o código " + code + " ")));
    assertTrue(proxy.lines(0).contains("[console] Loja conectada: Loja Exemplo · Proxy"));
  }

  /**
   * Players get a refusal for secret and connect but may run status. From the console, secret
   * accepts a key issued by the backend and rejects an unknown one, and connect starts a new
   * pairing code.
   */
  @Test
  void adminFromConsoleAndRefusedToPlayer() {
    proxy.run("join Op");
    int from = proxy.run("as Op /quamerel secret rck_x");
    proxy.run("as Op /quamerel connect");
    // Two refusal lines, one for each player command above.
    assertEquals(2, proxy.lines(from).stream().filter(l -> l.equals("[Op] Use no console do proxy.")).count());
    proxy.await(proxy.run("as Op /quamerel status"), "[Op] Pix abertos:", WAIT);

    String key = backend.issueKey("Painel");
    proxy.await(proxy.run("quamerel secret " + key), "[console] Conectado: Painel · projeto Loja Exemplo", WAIT);
    proxy.await(proxy.run("quamerel secret rck_desconhecida"), "[console] Chave inválida ou revogada", WAIT);
    from = proxy.run("quamerel connect");
    proxy.await(from, "[console] Gerando código de pareamento", WAIT);
    proxy.await(from, "[console] Código da Quamerel: ", WAIT);
  }

  /**
   * Each product line carries a clickable RUN_COMMAND action that buys it.
   */
  @Test
  void buyListsProductsWithRunActions() {
    proxy.run("join Lia");
    int from = proxy.run("as Lia /comprar");
    proxy.await(from, "[Lia] Produtos disponíveis:", WAIT);
    proxy.await(from, "[Lia]  VIP 30 dias - R$ 19,90 [/comprar vip]{RUN_COMMAND /comprar vip | Comprar}", WAIT);
    proxy.await(from, "[/comprar kit-ferro]{RUN_COMMAND /comprar kit-ferro | Comprar}", WAIT);
  }

  @Test
  void buyShowsPixWithCopyAndUrlThenPaidOrExpired() {
    proxy.run("join Steve");
    int from = proxy.run("as Steve /comprar vip");
    proxy.await(from, "[Steve] Gerando Pix de R$ 19,90...", WAIT);
    String pix = proxy.await(from, "[Steve] Pix de R$ 19,90 - expira em ", WAIT);
    assertTrue(pix.contains("[Copiar Pix]{COPY_TO_CLIPBOARD 000201"), pix);
    // Group 1 captures the checkout URL and the backreference \1 requires the hover text to repeat
    // it; group 2 is the order id after /checkout/.
    Matcher url = Pattern.compile("\\[Abrir checkout]\\{OPEN_URL (\\S+/checkout/(\\w+)) \\| \\1}").matcher(pix);
    assertTrue(url.find(), pix);
    backend.pay(url.group(2));
    proxy.await(from, "[Steve] Pagamento confirmado! Entregando VIP 30 dias.", WAIT);

    from = proxy.run("as Steve /comprar kit-ferro");
    url = Pattern.compile("/checkout/(\\w+)").matcher(proxy.await(from, "[Steve] Pix de R$ 9,90", WAIT));
    assertTrue(url.find());
    backend.expire(url.group(1));
    proxy.await(from, "[Steve] Seu Pix expirou. Use /comprar kit-ferro para gerar outro.", WAIT);
  }

  /**
   * Unlike the Bukkit side, a missing package prints usage instead of opening a menu, and the
   * buyer's own name in another case is reported as an invalid nick. Bia never joins, so a gift
   * doesn't need its recipient online.
   */
  @Test
  void giftRules() {
    proxy.run("join Ana");
    int from = proxy.run("as Ana /comprar presentear Bia");
    proxy.await(from, "[Ana] Use /comprar presentear <nick> <pacote>", WAIT);
    proxy.await(proxy.run("as Ana /comprar presentear Bia! vip"), "[Ana] Nick inválido.", WAIT);
    proxy.await(proxy.run("as Ana /comprar presentear ana vip"), "[Ana] Nick inválido.", WAIT);
    proxy.await(proxy.run("as Ana /comprar presentear Bia kit-ferro"),
        "[Ana] Este pacote não pode ser presenteado.", WAIT);
    from = proxy.run("as Ana /comprar presentear Bia vip");
    proxy.await(from, "[Ana] Presente para Bia: VIP 30 dias", WAIT);
    proxy.await(from, "[Ana] Pix de R$ 19,90", WAIT);
  }

  @Test
  void tabCompletion() {
    proxy.run("join Rui");
    proxy.await(proxy.run("tab Rui /comprar "), "[Rui] (tab) vip, kit-ferro, boas-vindas, presentear", WAIT);
    proxy.await(proxy.run("tab Rui /comprar p"), "[Rui] (tab) presentear", WAIT);
  }

  @Test
  void queuedAlertAckedWithReplyAndUnknownCommandFailed() throws InterruptedException {
    proxy.run("join Eva");
    // An empty line only gives an output position to wait from.
    int from = proxy.run("");
    JsonObject alert = ack(backend.queue("alert Manutenção às 22h", null, null, false, 0, null));
    proxy.await(from, "[Eva] [Alert] Manutenção às 22h", WAIT);
    assertEquals("ok", alert.get("status").getAsString());
    assertTrue(alert.get("output").getAsString().startsWith("Alert sent to "), alert.toString());

    JsonObject unknown = ack(backend.queue("sumir agora", null, null, false, 0, null));
    assertEquals("failed", unknown.get("status").getAsString());
    assertEquals("O proxy não reconheceu o comando: sumir agora", unknown.get("error").getAsString());
  }

  /**
   * The run is queued before Zed joins; on join he is told it is waiting, and since it needs 0
   * slots it is delivered right away.
   */
  @Test
  void pendingDeliveriesToldOnJoin() {
    backend.queue("alert Zed é VIP", null, "Zed", true, 0, "VIP 30 dias");
    int from = proxy.run("join Zed");
    proxy.await(from, "[Zed] Você tem VIP 30 dias esperando.", WAIT);
    proxy.await(from, "[Zed] Seu VIP 30 dias chegou!", WAIT);
  }
}
