package dev.quamerel.minecraft.libs.gson;

/**
 * A strategy (Pluggable Algorithm) for determining whether a field or a class should be serialized or deserialized as
 * part of the JSON output/input.
 */
public interface ExclusionStrategy {

  /**
   * @param f the field object that is under question
   * @return true if the field should be ignored; otherwise false
   */
  boolean shouldSkipField(FieldAttributes f);

  /**
   * @param clazz the class object that is under question
   * @return true if the class should be ignored; otherwise false
   */
  boolean shouldSkipClass(Class<?> clazz);
}
