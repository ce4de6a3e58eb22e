package dev.quamerel.minecraft.libs.gson;

import dev.quamerel.minecraft.libs.gson.reflect.TypeToken;

/**
 * Creates type adapters for set of related types. Type adapter factories are
 * useful when an annotation or other metadata is needed to create a type
 * adapter. Examples include collection types that all have the same
 * element type.
 */
public interface TypeAdapterFactory {
  /**
   * Returns a type adapter for {@code type}, or null if this factory doesn't
   * support {@code type}.
   */
  <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
