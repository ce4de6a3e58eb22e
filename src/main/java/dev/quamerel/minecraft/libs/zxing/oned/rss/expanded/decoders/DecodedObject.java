/*
 * Abstract base storing one final int position, set at construction and read through
 * getNewPosition.
 */
package dev.quamerel.minecraft.libs.zxing.oned.rss.expanded.decoders;

abstract class DecodedObject {
  private final int newPosition;
  
  DecodedObject(int newPosition) {
    this.newPosition = newPosition;
  }
  
  final int getNewPosition() {
    return this.newPosition;
  }
}
