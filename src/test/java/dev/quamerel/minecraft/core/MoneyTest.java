/*
 * Money.format turns an amount in centavos into reais, with a dot every three digits and a comma
 * before the cents, so 123456 becomes R$ 1.234,56.
 */
package dev.quamerel.minecraft.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MoneyTest {

  @Test
  void formatsReais() {
    assertEquals("R$ 19,90", Money.format(1990));
    assertEquals("R$ 1.234,56", Money.format(123456));
    assertEquals("R$ 1.000.000,05", Money.format(100000005));
    assertEquals("R$ 0,00", Money.format(0));
  }
}
