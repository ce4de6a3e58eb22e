// Stand-in for Bukkit's org.bukkit.Particle (the particle the plug-in spawns).
package org.bukkit;

public enum Particle {
    HAPPY_VILLAGER
}
