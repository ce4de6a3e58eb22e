package dev.quamerel.minecraft.libs.gson;

import java.lang.reflect.Type;

/**
 * Context for deserialization that is passed to a custom deserializer during invocation of its
 * {@link JsonDeserializer#deserialize(JsonElement, Type, JsonDeserializationContext)} method.
 */
public interface JsonDeserializationContext {

  /**
   * Invokes default deserialization on the specified object. It should never be invoked on the element received as a
   * parameter of the {@link JsonDeserializer#deserialize(JsonElement, Type, JsonDeserializationContext)} method as
   * this will result in a stack overflow. This is primarily useful for the wrapper types where you want to handle only
   * a few special cases of the wrapped type and let Gson handle the rest.
   *
   * @param <T> the type of the desired object
   * @param json the parsed JSON tree
   * @param typeOfT The type of the Object to deserialize to
   * @return An object of type T
   * @throws JsonParseException if the parsed JSON tree does not match the type expected for deserialization
   */
  <T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;
}
