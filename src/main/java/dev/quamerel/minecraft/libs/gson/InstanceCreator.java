package dev.quamerel.minecraft.libs.gson;

import java.lang.reflect.Type;

/**
 * Creates a default instance of a class.
 *
 * @param <T> the type of object for which this creator can generate default instances
 */
public interface InstanceCreator<T> {

  /**
   * Creates and returns an object.
   *
   * @param type the parameterized type of the object to be created
   * @return a default object instance. The caller will modify fields of this object. {@code null} is not permitted.
   */
  T createInstance(Type type);
}
