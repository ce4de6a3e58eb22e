// Stand-in for Bukkit's org.bukkit.plugin.java.JavaPlugin: a plug-in's main class.
package org.bukkit.plugin.java;

import dev.quamerel.minecraft.stubs.paper.Plugins;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    private final Plugins.Loading loading;
    private final Logger logger;
    private FileConfiguration config;

    /** Only the stand-in server's loader creates plug-ins. */
    protected JavaPlugin() {
        loading = Plugins.loading();
        logger = Logger.getLogger(loading.description().getName());
    }

    @Override
    public final String getName() {
        return loading.description().getName();
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public final File getDataFolder() {
        return loading.dataFolder();
    }

    @Override
    public final Server getServer() {
        return loading.server();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return loading.description();
    }

    @Override
    public final PluginMeta getPluginMeta() {
        return loading.description();
    }

    @Override
    public final boolean isEnabled() {
        return loading.enabled().get();
    }

    public PluginCommand getCommand(String name) {
        return loading.commands().get(name.toLowerCase(java.util.Locale.ROOT));
    }

    /** Copies the jar's config.yml into the data folder unless one is there. */
    @Override
    public void saveDefaultConfig() {
        File file = new File(getDataFolder(), "config.yml");
        if (!file.exists()) loading.copyResource("config.yml", file);
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) config = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
        return config;
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }
}
