// Stand-in for Bukkit's org.bukkit.configuration.file.FileConfiguration: dotted paths into a YAML tree.
package org.bukkit.configuration.file;

import java.util.Map;

public abstract class FileConfiguration {

    protected final Map<?, ?> root;

    protected FileConfiguration(Map<?, ?> root) {
        this.root = root;
    }

    /**
     * Raw map only; Bukkit falls back to configured defaults for absent paths.
     */
    private Object get(String path) {
        Object at = root;
        for (String part : path.split("\\.")) {
            if (!(at instanceof Map<?, ?> map)) return null;
            at = map.get(part);
        }
        return at;
    }

    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof Map ? def : v.toString();
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }
}
