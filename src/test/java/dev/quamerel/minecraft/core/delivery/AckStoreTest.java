/*
 * AckStore keeps ack results by run id and saves them to a file, using its own writer or an
 * injected one that the first test makes fail on demand. A failed save leaves the result readable
 * in memory, and retrySave makes the store healthy again once writing works; forget removes ids,
 * so a later load no longer sees them.
 */
package dev.quamerel.minecraft.core.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.quamerel.minecraft.core.api.AckResult;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AckStoreTest {

  @TempDir Path dir;

  @Test
  void aFailedSaveTurnsItUnhealthyAndKeepsTheResult() {
    // An array, so the lambda can read a flag the test flips after construction.
    boolean[] failing = {true};
    AckStore store = new AckStore(dir.resolve("acks.json"), Logger.getLogger("test"), (file, data) -> {
      if (failing[0]) throw new IOException("disco cheio");
    });
    // put returns false when the save fails.
    assertFalse(store.put(AckResult.ok("r1", "feito")));
    assertFalse(store.healthy());
    assertEquals("feito", store.get("r1").orElseThrow().output());
    failing[0] = false;
    assertTrue(store.retrySave());
    assertTrue(store.healthy());
  }

  @Test
  void reloadsWhatWasSaved() {
    Path file = dir.resolve("acks.json");
    AckStore store = new AckStore(file, Logger.getLogger("test"));
    store.put(AckResult.ok("r1", "deu"));
    store.put(AckResult.failed("r2", "Unknown item", null));
    store.put(AckResult.ok("r3"));
    store.forget(List.of("r3"));

    AckStore again = new AckStore(file, Logger.getLogger("test"));
    // On reload, the forgotten r3 is gone, put order is kept, and the failed result with a null
    // output equals the two-argument failed form.
    assertEquals(List.of(AckResult.ok("r1", "deu"), AckResult.failed("r2", "Unknown item")), again.all());
  }
}
