package dev.quamerel.minecraft.core.platform;

/** The platform's lifecycle hooks. */
public interface PluginImpl {
    /** Called when the plugin is enabled. */
    void enable();

    /** Called when the plugin is disabled. */
    void disable();
}
