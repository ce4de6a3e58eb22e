package dev.quamerel.minecraft.libs.gson.internal;

/**
 * A simple constructor interface to build objects of a certain type {@code <T>}.
 */
public interface ObjectConstructor<T> {
  /**
   * Takes no arguments, so the implementation must hold any input it needs.
   */
  T construct();
}
