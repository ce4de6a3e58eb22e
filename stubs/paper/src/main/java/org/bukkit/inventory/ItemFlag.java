// Stand-in for Bukkit's org.bukkit.inventory.ItemFlag (the flag the plug-in uses).
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS
}
