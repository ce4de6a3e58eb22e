/*
 * Final checked exception for Reed-Solomon failures that carries only a message.
 */
package dev.quamerel.minecraft.libs.zxing.common.reedsolomon;

public final class ReedSolomonException extends Exception {
  public ReedSolomonException(String message) {
    super(message);
  }
}
