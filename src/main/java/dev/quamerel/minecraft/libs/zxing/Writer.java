/*
 * Contract for encoding a string as a BitMatrix in a chosen BarcodeFormat from two int arguments,
 * with an overload that also takes a map of encode hints.
 */
package dev.quamerel.minecraft.libs.zxing;

import dev.quamerel.minecraft.libs.zxing.common.BitMatrix;

import java.util.Map;

public interface Writer {
  BitMatrix encode(String paramString, BarcodeFormat paramBarcodeFormat, int paramInt1, int paramInt2) throws WriterException;

  BitMatrix encode(String paramString, BarcodeFormat paramBarcodeFormat, int paramInt1, int paramInt2, Map<EncodeHintType, ?> paramMap) throws WriterException;
}
