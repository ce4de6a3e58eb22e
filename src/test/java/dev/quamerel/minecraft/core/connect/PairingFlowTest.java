/*
 * Drives PairingFlow tick by tick with two hand-moved clocks, one for the flow and one for the
 * backend, so code expiry and the flow's timing can be moved apart. The flow asks the backend for
 * a code, announces it and polls until the code is claimed. It then hands the key rck_ plus its
 * generated secret to SecretConnector, which saves the key in the KeyFile and reports the
 * ServerInfo.
 */
package dev.quamerel.minecraft.core.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.quamerel.minecraft.core.api.QuamerelClient;
import dev.quamerel.minecraft.core.api.ServerInfo;
import dev.quamerel.minecraft.libs.gson.JsonObject;
import dev.quamerel.minecraft.libs.gson.JsonParser;
import dev.quamerel.stubs.quamerel.QuamerelBackend;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PairingFlowTest {

  /** A clock the test moves by hand. */
  static final class TestClock extends Clock {
    private Instant now = Instant.parse("2030-01-01T12:00:00Z");

    void advance(Duration d) { now = now.plus(d); }

    @Override public Instant instant() { return now; }

    @Override public ZoneId getZone() { return ZoneOffset.UTC; }

    /**
     * Ignores the zone and returns itself, so a derived clock still follows advance.
     */
    @Override public Clock withZone(ZoneId zone) { return this; }
  }

  @TempDir Path dir;
  final TestClock flowTime = new TestClock();
  final TestClock backendTime = new TestClock();
  /**
   * Lines the flow announces, in order; connected collects the ServerInfo from each successful
   * connection.
   */
  final List<String> announced = new ArrayList<>();
  final List<ServerInfo> connected = new ArrayList<>();
  QuamerelBackend backend;
  KeyFile keys;
  SecretConnector connector;
  PairingFlow flow;
  String secret;

  @BeforeEach
  void start() throws Exception {
    backend = QuamerelBackend.start(0, Path.of("../stubs/quamerel/catalog.json"), "1.0.0", backendTime);
    keys = new KeyFile(dir.resolve("Quamerel/server.key"));
    connector = new SecretConnector(key -> new QuamerelClient(backend.url(), key, "1.0.0"), keys,
        (api, info) -> connected.add(info));
    flow = new PairingFlow(new QuamerelClient(backend.url(), null, "1.0.0"), connector,
        new PairingFlow.ServerFacts("1.0.0", "1.21.4", "§aMeu servidor", 25565), flowTime,
        Logger.getLogger("test"), announced::add, () -> secret = PairingFlow.randomSecret());
  }

  @AfterEach
  void stop() {
    backend.stop();
  }

  JsonObject ticket(int i) {
    return JsonParser.parseString(backend.state()).getAsJsonObject().getAsJsonArray("tickets").get(i)
        .getAsJsonObject();
  }

  /**
   * The clock moves before the tick because the flow decides what to do from the clock's time.
   */
  void tickAfter(Duration d) {
    flowTime.advance(d);
    flow.tick();
  }

  @Test
  void pairsUntilTheKeyFileHoldsTheKeyThenARevokedKeyIsRejected() throws Exception {
    flow.start();
    // The first tick after start asks for a code; the motd is sent as §aMeu servidor and reaches
    // the backend as Meu servidor, with the colour code removed.
    flow.tick();
    String code = ticket(0).get("code").getAsString();
    assertEquals("Meu servidor", ticket(0).getAsJsonObject("request").getAsJsonObject("server")
        .get("motd").getAsString());
    assertEquals(List.of("Código da Quamerel: " + code + " (cole no painel, em Entrega → Servidores)"),
        announced);

    // The code is still unclaimed five seconds on, so the flow stays active.
    tickAfter(Duration.ofSeconds(5));
    assertTrue(flow.active());
    backend.claim(code, "Survival");
    tickAfter(Duration.ofSeconds(5));

    String key = "rck_" + secret;
    assertEquals(Optional.of(key), keys.read());
    assertEquals("Loja conectada: Loja Exemplo · Survival", announced.get(1));
    assertEquals(List.of(new ServerInfo("conn_1", "Survival", "Loja Exemplo", "1.0.0")), connected);
    assertFalse(flow.active());

    backend.revokeKey(key);
    assertInstanceOf(SecretConnector.Rejected.class, connector.connect(key));
  }

  /**
   * A key revoked before the flow saves it leaves the key file empty, and the very next tick
   * announces a new code with no wait.
   */
  @Test
  void aRejectedKeyGetsANewCodeAtOnceAndA404OnlyAfterNewCodeEvery() throws Exception {
    flow.start();
    flow.tick();
    backend.claim(ticket(0).get("code").getAsString(), null);
    backend.revokeKey("rck_" + secret);
    tickAfter(Duration.ofSeconds(5));
    assertTrue(keys.read().isEmpty());
    flow.tick();
    assertEquals(2, announced.size());

    // The backend's clock runs past the second code's expiry: the poll gets a 404.
    backendTime.advance(Duration.ofMinutes(11));
    tickAfter(Duration.ofSeconds(5));
    // Counted from the tick that announced the second code, the flow clock has moved 5 s +
    // (NEW_CODE_EVERY − 10 s) = NEW_CODE_EVERY − 5 s, and no code is announced; 5 s more reaches
    // exactly NEW_CODE_EVERY and the third code appears, pending.
    tickAfter(PairingFlow.NEW_CODE_EVERY.minusSeconds(10));
    assertEquals(2, announced.size());
    tickAfter(Duration.ofSeconds(5));
    assertEquals(3, announced.size());
    assertEquals("pending", ticket(2).get("status").getAsString());
  }
}
