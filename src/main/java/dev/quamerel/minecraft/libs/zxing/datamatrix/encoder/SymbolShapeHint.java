/*
 * Shape choices for a Data Matrix symbol: none forced, square or rectangle.
 */
package dev.quamerel.minecraft.libs.zxing.datamatrix.encoder;

public enum SymbolShapeHint {
  FORCE_NONE, FORCE_SQUARE, FORCE_RECTANGLE;
}
