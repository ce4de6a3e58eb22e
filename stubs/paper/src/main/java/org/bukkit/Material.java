// Stand-in for Bukkit's org.bukkit.Material: a few items, not the game's whole list.
package org.bukkit;

public enum Material {
    AIR, STONE, DIAMOND, EMERALD, GOLD_INGOT, IRON_INGOT, IRON_SWORD, IRON_CHESTPLATE, BREAD, CHEST, PAPER, MAP, FILLED_MAP, BUNDLE, DECORATED_POT;

    public boolean isAir() {
        return this == AIR;
    }
}
