/*
 * Contract for decoding a barcode from a BinaryBitmap, optionally guided by a map of decode hints,
 * plus a reset method.
 */
package dev.quamerel.minecraft.libs.zxing;

import java.util.Map;

public interface Reader {
  Result decode(BinaryBitmap paramBinaryBitmap) throws NotFoundException, ChecksumException, FormatException;

  Result decode(BinaryBitmap paramBinaryBitmap, Map<DecodeHintType, ?> paramMap) throws NotFoundException, ChecksumException, FormatException;

  void reset();
}
