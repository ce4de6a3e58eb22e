package dev.quamerel.minecraft.libs.gson;

import dev.quamerel.minecraft.libs.gson.stream.JsonReader;

import java.io.IOException;

/**
 * A strategy used to control how numbers are deserialized by Gson when deserializing to
 * {@link Object}.
 */
public interface ToNumberStrategy {

  /**
   * Reads a number from {@code in}.
   *
   * @param in the {@link JsonReader} to read the number from.
   */
  Number readNumber(JsonReader in) throws IOException;
}
