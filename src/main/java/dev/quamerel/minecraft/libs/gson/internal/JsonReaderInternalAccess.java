package dev.quamerel.minecraft.libs.gson.internal;

import dev.quamerel.minecraft.libs.gson.stream.JsonReader;

import java.io.IOException;

/**
 * Internal-only APIs and accessors for JsonReader.
 */
public abstract class JsonReaderInternalAccess {
  /**
   * The instance of internal-only JsonReader API.
   */
  public static volatile JsonReaderInternalAccess INSTANCE;

  /**
   * Changes the type of the current {@link JsonToken#NAME} token to {@link JsonToken#STRING}.
   */
  public abstract void promoteNameToValue(JsonReader reader) throws IOException;
}
