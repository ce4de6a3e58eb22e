// Stand-in for Bukkit's org.bukkit.NamespacedKey.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey {

    private final String namespace;
    private final String key;

    /**
     * Both constructors and fromString lowercase like Bukkit but never check the key's characters,
     * so invalid keys are accepted here where Bukkit rejects them.
     */
    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    private NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    /** "namespace:key", or "key" in the minecraft namespace; null when malformed. */
    public static NamespacedKey fromString(String string) {
        String[] parts = string.split(":", -1);
        if (parts.length > 2 || parts[parts.length - 1].isEmpty()) return null;
        return new NamespacedKey(parts.length == 2 && !parts[0].isEmpty() ? parts[0] : "minecraft", parts[parts.length - 1]);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
