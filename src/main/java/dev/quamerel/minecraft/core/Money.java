/*
 * Formats integer cents as a price in reais, with dots between thousands and a comma before the
 * cents.
 */
package dev.quamerel.minecraft.core;

/** Preço em reais, como o chat mostra. */
public final class Money {

    private Money() {
    }

    /** Centavos em reais: 1990 vira "R$ 19,90" e 123456 vira "R$ 1.234,56". */
    public static String format(int cents) {
        // Widening to long before abs keeps Integer.MIN_VALUE positive. Negative amounts keep a
        // leading sign, so -5 gives "-R$ 0,05".
        long abs = Math.abs((long) cents);
        StringBuilder reais = new StringBuilder(Long.toString(abs / 100));
        // Dots go in every three digits counted from the right: "12345" gets one at index 2,
        // giving "12.345". Three digits or fewer get none.
        for (int i = reais.length() - 3; i > 0; i -= 3) reais.insert(i, '.');
        long rest = abs % 100;
        return (cents < 0 ? "-" : "") + "R$ " + reais + "," + (rest < 10 ? "0" : "") + rest;
    }
}
