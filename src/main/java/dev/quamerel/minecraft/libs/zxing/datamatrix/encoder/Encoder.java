/*
 * Package-private contract pairing an encoding mode number with an encode step on an
 * EncoderContext.
 */
package dev.quamerel.minecraft.libs.zxing.datamatrix.encoder;

interface Encoder {
  int getEncodingMode();
  
  void encode(EncoderContext paramEncoderContext);
}
