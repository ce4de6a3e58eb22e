// Stand-in for Bukkit's org.bukkit.plugin.Plugin.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {

    String getName();

    Logger getLogger();

    File getDataFolder();

    Server getServer();

    FileConfiguration getConfig();

    void saveDefaultConfig();

    PluginDescriptionFile getDescription();

    PluginMeta getPluginMeta();

    boolean isEnabled();

    void onLoad();

    void onEnable();

    void onDisable();
}
