package dev.quamerel.minecraft.libs.gson.internal;

/**
 * Build configuration values of the Gson library.
 */
public final class GsonBuildConfig {
  /**
   * Version of the Gson library.
   */
  public static final String VERSION = "2.11.0";

  /**
   * Private constructor blocks instantiation, so the class only holds constants.
   */
  private GsonBuildConfig() {}
}
