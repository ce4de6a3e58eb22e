package dev.quamerel.minecraft.libs.gson;

import java.lang.reflect.Field;

/**
 * Naming policy that can be applied to a Java field.
 *
 * <p>Implement this interface when you wish to provide naming policy to Gson in a concise way.
 */
public interface FieldNamingStrategy {

  /**
   * Translates the field name into its JSON field name representation.
   *
   * @param f the field object that we are translating
   * @return the translated field name.
   */
  String translateName(Field f);
}
