// Stand-in for Bukkit's org.bukkit.Material: a few items, not the game's whole list.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, STONE, DIAMOND, EMERALD, GOLD_INGOT, IRON_INGOT, IRON_SWORD, IRON_CHESTPLATE, BREAD, CHEST, PAPER, MAP, FILLED_MAP, BUNDLE, DECORATED_POT;

    public boolean isAir() {
        return this == AIR;
    }

    /** By name in any case, with or without "minecraft:"; null if unknown. */
    public static Material matchMaterial(String name) {
        String key = name.strip().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replaceAll("[\\s-]+", "_");
        for (Material m : values()) {
            if (m.name().equals(key)) return m;
        }
        return null;
    }
}
