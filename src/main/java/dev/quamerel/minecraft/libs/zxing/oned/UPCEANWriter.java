/*
 * Abstract one-dimensional writer that gives its subclasses a default margin of 9.
 */
package dev.quamerel.minecraft.libs.zxing.oned;

public abstract class UPCEANWriter extends OneDimensionalCodeWriter {
  @Override
  public int getDefaultMargin() {
    return 9;
  }
}
