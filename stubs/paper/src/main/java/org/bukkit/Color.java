// Stand-in for Bukkit's org.bukkit.Color.
package org.bukkit;

/**
 * No equals or hashCode, unlike Bukkit's Color.
 */
public final class Color {

    public static final Color LIME = new Color(0x00FF00);
    public static final Color GREEN = new Color(0x008000);
    public static final Color YELLOW = new Color(0xFFFF00);

    private final int rgb;

    private Color(int rgb) {
        this.rgb = rgb;
    }

    @Override
    public String toString() {
        return String.format("#%06X", rgb);
    }
}
