package dev.quamerel.minecraft.libs.gson.internal.bind;

import dev.quamerel.minecraft.libs.gson.TypeAdapter;

/**
 * Allows the serialization of a particular type to be delegated to another
 * adapter.
 */
public abstract class SerializationDelegatingTypeAdapter<T> extends TypeAdapter<T> {
  /**
   * Returns the adapter that writes values of T in this adapter's place.
   */
  public abstract TypeAdapter<T> getSerializationDelegate();
}
