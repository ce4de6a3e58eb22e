// Stand-in for Bukkit's org.bukkit.configuration.file.YamlConfiguration, read with snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    private YamlConfiguration(Map<?, ?> root) {
        super(root);
    }

    /** An empty configuration when the file is missing or unreadable, as in Bukkit. */
    public static YamlConfiguration loadConfiguration(File file) {
        Object tree = null;
        if (file.exists()) {
            try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                tree = new Yaml().load(in);
            } catch (IOException | RuntimeException e) {
                Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, e);
            }
        }
        // A top level that is not a mapping gives an empty configuration with nothing logged here,
        // whereas Bukkit logs it as invalid.
        return new YamlConfiguration(tree instanceof Map<?, ?> m ? m : Map.of());
    }
}
