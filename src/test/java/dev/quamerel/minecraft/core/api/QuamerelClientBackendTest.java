/*
 * Runs QuamerelClient against a fresh QuamerelBackend for each test, with a key the backend
 * issues, and covers order creation, status reads, command polling, acks, pending lists and
 * interrupting a long poll. Between client calls, the backend's pay, queue and state calls move or
 * inspect its side of the flow.
 */
package dev.quamerel.minecraft.core.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.quamerel.minecraft.libs.gson.JsonParser;
import dev.quamerel.stubs.quamerel.QuamerelBackend;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** QuamerelClient's agent calls against the stand-in backend. */
class QuamerelClientBackendTest {

  /**
   * A random player id, new for every test instance.
   */
  final UUID steve = UUID.randomUUID();
  QuamerelBackend backend;
  QuamerelClient api;

  @BeforeEach
  void start() throws Exception {
    backend = QuamerelBackend.start(0, Path.of("../stubs/quamerel/catalog.json"));
    api = new QuamerelClient(backend.url(), backend.issueKey("Survival"), "1.0.0");
  }

  @AfterEach
  void stop() {
    backend.stop();
  }

  /**
   * Reduces a page to its command texts so whole lists can be compared.
   */
  static List<String> commands(CommandPage page) {
    return page.runs().stream().map(CommandRun::command).toList();
  }

  @Test
  void ordersAGiftTheFreeOneAndRefusals() throws Exception {
    AgentOrder gift = api.createOrder("vip", steve, "Steve", "Alex", "k1");
    assertEquals("PENDING", gift.status());
    assertEquals(1990, gift.amount());
    assertTrue(gift.payable());
    assertNotNull(gift.checkoutUrl());
    // Calling again with the same key k1 returns an equal order instead of creating a second one.
    assertEquals(gift, api.createOrder("vip", steve, "Steve", "Alex", "k1"));
    assertEquals("PENDING", api.orderStatus(gift.id()));
    backend.pay(gift.id());
    assertEquals("PAID", api.orderStatus(gift.id()));
    // The paid gift's command is addressed to Alex, so Alex has to be in the online list, here
    // with 36 free slots, for it to be handed out.
    CommandPage page = api.pollCommands(0, 10, List.of(new OnlinePlayer(UUID.randomUUID(), "Alex", 36)));
    assertEquals(List.of("say Alex agora é VIP!"), commands(page));

    // A free product is already PAID when it is created and has nothing to pay.
    AgentOrder free = api.createOrder("boas-vindas", steve, "Steve", null, "k2");
    assertEquals("PAID", free.status());
    assertFalse(free.payable());

    ApiException refused =
        assertThrows(ApiException.class, () -> api.createOrder("kit-ferro", steve, "Steve", "Alex", "k3"));
    // The backend refusal arrives as ApiException with its HTTP status and title; an unknown order
    // gives 404.
    assertEquals(422, refused.httpStatus);
    assertEquals("Este pacote não pode ser presenteado.", refused.title);
    assertEquals(404, assertThrows(ApiException.class, () -> api.orderStatus("ord_nada")).httpStatus);
  }

  /**
   * With 0 free slots nothing is handed out and needSlots names Steve with 1. With 36 slots and a
   * page size of 2, only the kit's first two commands come back and hasMore is true.
   */
  @Test
  void pollsWaitsForSlotsAcksAndTellsWhatIsPending() throws Exception {
    backend.pay(api.createOrder("kit-ferro", steve, "Steve", null, "k1").id());
    assertEquals(List.of(new Pending("Kit de Ferro", 3)), api.pending(steve, "Steve"));

    CommandPage full = api.pollCommands(0, 10, List.of(new OnlinePlayer(steve, "Steve", 0)));
    assertTrue(full.runs().isEmpty());
    assertEquals(new CommandPage.SlotWait(steve, "Steve", 1), full.needSlots().get(0));

    CommandPage page = api.pollCommands(0, 2, List.of(new OnlinePlayer(steve, "Steve", 36)));
    assertEquals(List.of("give Steve iron_sword 1", "give Steve iron_chestplate 1"), commands(page));
    assertTrue(page.hasMore());
    String first = page.runs().get(0).id();
    String second = page.runs().get(1).id();
    // ackCommands returns every acked id, the unknown run_nada included. Pending then drops from 3
    // to 1, so both acked runs, ok or failed, stop counting.
    assertEquals(List.of(first, second, "run_nada"),
        api.ackCommands(List.of(AckResult.ok(first), AckResult.failed(second, "x"), AckResult.ok("run_nada"))));
    assertEquals(List.of(new Pending("Kit de Ferro", 1)), api.pending(steve, "Steve"));

    // Nobody online: only a run that doesn't require its recipient online goes out.
    backend.queue("say oi", null, "Alex", false, 0, null);
    assertEquals(List.of("say oi"), commands(api.pollCommands(0, 10, List.of())));
  }

  @Test
  void interruptPollEndsALongPollEarlyWithAnEmptyPage() throws Exception {
    // Starts a 30-second long poll on another thread, wrapping checked exceptions so supplyAsync
    // can carry them.
    CompletableFuture<CommandPage> poll = CompletableFuture.supplyAsync(() -> {
      try {
        return api.pollCommands(30, 10, List.of());
      } catch (Exception e) {
        throw new CompletionException(e);
      }
    });
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
    // Waits until the backend reports the poll as waiting, so interruptPoll hits a poll already in
    // flight rather than racing its start.
    while (JsonParser.parseString(backend.state()).getAsJsonObject().get("waitingPolls").getAsInt() == 0) {
      assertTrue(System.nanoTime() < deadline, "the long-poll never reached the backend");
      Thread.sleep(10);
    }
    api.interruptPoll();
    CommandPage page = poll.get(5, TimeUnit.SECONDS);
    // An interrupted poll ends with an empty page instead of throwing.
    assertEquals(new CommandPage(List.of(), false, List.of()), page);
  }
}
