/*
 * Compaction modes for PDF417 encoding: automatic choice, text, byte or numeric.
 */
package dev.quamerel.minecraft.libs.zxing.pdf417.encoder;

public enum Compaction {
  AUTO, TEXT, BYTE, NUMERIC;
}
