/*
 * outdated(v) is true when v is below the info's version in a number-by-number comparison, so 1.9
 * counts as below 1.10.0; an equal or higher v, a non-numeric v, null, or an info with no version
 * is never outdated.
 */
package dev.quamerel.minecraft.core.api;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ServerInfoTest {

  @Test
  void outdatedComparesDottedNumbers() {
    ServerInfo info = new ServerInfo("c1", "Survival", "Loja", "1.10.0");
    assertTrue(info.outdated("1.2.9"));
    assertTrue(info.outdated("1.9"));
    assertFalse(info.outdated("1.10"));
    assertFalse(info.outdated("1.10.1"));
    assertFalse(info.outdated("dev"));
    assertFalse(info.outdated(null));
    assertFalse(new ServerInfo("c1", "Survival", "Loja", null).outdated("0.1"));
  }
}
