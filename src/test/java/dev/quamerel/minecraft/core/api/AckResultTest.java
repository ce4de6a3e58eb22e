/*
 * AckResult.failed puts a fixed message in place of a blank error and cuts error to 500 and output
 * to OUTPUT_MAX characters; ok keeps 2000 characters of output and turns blank output into null.
 */
package dev.quamerel.minecraft.core.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class AckResultTest {

  @Test
  void failedAlwaysHasAReasonAndBothTextsAreCut() {
    assertEquals("Falhou sem mensagem", AckResult.failed("r1", "  ").error());
    AckResult long1 = AckResult.failed("r1", "e".repeat(600), "o".repeat(2500));
    assertEquals(500, long1.error().length());
    assertEquals(AckResult.OUTPUT_MAX, long1.output().length());
    assertEquals(2000, AckResult.ok("r2", "o".repeat(2000)).output().length());
    assertNull(AckResult.ok("r3", " \n").output());
  }
}
