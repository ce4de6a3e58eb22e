/*
 * Callback that receives a ResultPoint reported as a possible result point.
 */
package dev.quamerel.minecraft.libs.zxing;

public interface ResultPointCallback {
  void foundPossibleResultPoint(ResultPoint paramResultPoint);
}
