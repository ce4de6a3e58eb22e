/*
 * Tests the purchase store against a JSON file in a temporary folder, with the clock fixed at NOW
 * so expiry and file names come out the same on every run. Each store() call builds a new store on
 * the same file, so a test can write with one instance and read back with another after load().
 * The tests cover a file that cannot be read, compare-and-set state changes and finding a player's
 * newest open purchase.
 */
package dev.quamerel.minecraft.core.purchase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PurchaseStoreTest {

  static final Instant NOW = Instant.parse("2026-12-15T12:00:00Z");
  static final UUID STEVE = UUID.randomUUID();

  @TempDir Path dir;

  PurchaseStore store() {
    return new PurchaseStore(dir.resolve("purchases.json"), Logger.getLogger("test"),
        Clock.fixed(NOW, ZoneOffset.UTC));
  }

  /**
   * Every purchase belongs to Steve and starts PENDING; only the id and the two instants vary.
   */
  static Purchase purchase(String id, Instant created, Instant expires) {
    return new Purchase(id, STEVE, "Steve", "vip", 1990, "000201pix", "https://pay/" + id,
        created, expires, State.PENDING, null);
  }

  @Test
  void unreadableFileIsMovedAsideAndTheStoreStartsEmpty() throws Exception {
    Path file = dir.resolve("purchases.json");
    // Valid JSON, but a purchase holding only a chargeId is enough for load to treat the whole
    // file as unreadable.
    Files.writeString(file, "{\"purchases\":[{\"chargeId\":\"c1\"}]}");
    PurchaseStore store = store();
    store.load();
    assertTrue(store.inState(State.PENDING).isEmpty());
    assertFalse(Files.exists(file));
    // The moved file's suffix is the fixed clock's epoch milliseconds, which is why the name can
    // be predicted here.
    assertTrue(Files.exists(dir.resolve("purchases.json.corrupt-" + NOW.toEpochMilli())));
  }

  @Test
  void transitionIsACompareAndSetThatPersists() {
    PurchaseStore store = store();
    Purchase p = purchase("c1", NOW, NOW.plusSeconds(600));
    assertTrue(store.add(p));
    // The expected state PAID does not match PENDING, so nothing changes and false comes back.
    assertFalse(store.transition(p, State.PAID, State.EXPIRED));
    assertTrue(store.transition(p, State.PENDING, State.EXPIRED));
    // Delivery is accepted from EXPIRED; the second call returns false because the purchase is
    // already DELIVERED.
    assertTrue(store.markDelivered(p));
    assertFalse(store.markDelivered(p));

    // A fresh store on the same file sees DELIVERED only if each change was written out.
    PurchaseStore again = store();
    again.load();
    assertEquals(State.DELIVERED, again.get("c1").orElseThrow().state);
  }

  @Test
  void latestPendingOfSkipsWhatExpired() {
    PurchaseStore store = store();
    store.add(purchase("old", NOW.minusSeconds(300), NOW.plusSeconds(300)));
    store.add(purchase("newer", NOW.minusSeconds(100), NOW.plusSeconds(500)));
    // Expiring exactly at NOW counts as expired, so 'newer' wins though 'expired' was created
    // later.
    store.add(purchase("expired", NOW.minusSeconds(50), NOW));
    Optional<Purchase> latest = store.latestPendingOf(STEVE);
    assertEquals("newer", latest.orElseThrow().chargeId);
    assertTrue(store.latestPendingOf(UUID.randomUUID()).isEmpty());
  }
}
