/*
 * Contract for decoding several barcodes from one BinaryBitmap into a Result array, with an
 * overload that takes decode hints; both throw NotFoundException.
 */
package dev.quamerel.minecraft.libs.zxing.multi;

import dev.quamerel.minecraft.libs.zxing.BinaryBitmap;
import dev.quamerel.minecraft.libs.zxing.DecodeHintType;
import dev.quamerel.minecraft.libs.zxing.NotFoundException;
import dev.quamerel.minecraft.libs.zxing.Result;

import java.util.Map;

public interface MultipleBarcodeReader {
  Result[] decodeMultiple(BinaryBitmap paramBinaryBitmap) throws NotFoundException;

  Result[] decodeMultiple(BinaryBitmap paramBinaryBitmap, Map<DecodeHintType, ?> paramMap) throws NotFoundException;
}
