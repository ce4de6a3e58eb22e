// Stand-in for Bukkit's org.bukkit.event.inventory.ClickType.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, SHIFT_LEFT, RIGHT, NUMBER_KEY, SWAP_OFFHAND
}
