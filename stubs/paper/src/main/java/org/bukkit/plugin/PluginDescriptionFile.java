// Stand-in for Bukkit's org.bukkit.plugin.PluginDescriptionFile: what plugin.yml says.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.util.Map;

public final class PluginDescriptionFile implements PluginMeta {

    private final String name;
    private final String main;
    private final String version;
    private final Map<String, Map<String, Object>> commands;

    public PluginDescriptionFile(String name, String version, String main, Map<String, Map<String, Object>> commands) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.commands = commands;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public String getFullName() {
        return name + " v" + version;
    }
}
