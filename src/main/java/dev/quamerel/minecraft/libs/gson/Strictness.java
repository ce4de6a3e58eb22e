package dev.quamerel.minecraft.libs.gson;

/**
 * Strictness configured on a {@link Gson}. This determines how strictly the JSON document will be interpreted.
 */
public enum Strictness {
  /**
   * The lenient strictness. This allows for various deviations from the JSON specification.
   */
  LENIENT,

  /**
   * Legacy strict strictness. This supports a subset of lenient deviations from the JSON specification.
   */
  LEGACY_STRICT,

  /**
   * The strict strictness which strictly conforms to the JSON specification.
   */
  STRICT;
}
