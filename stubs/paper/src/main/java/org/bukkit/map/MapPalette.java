// Stand-in for Bukkit's org.bukkit.map.MapPalette: a computed placeholder palette, not the game's colours.
package org.bukkit.map;

import java.awt.Color;

public final class MapPalette {

    /** Indexes 0-3 are transparent; 4 + 36r + 6g + b is the colour (51r, 51g, 51b), r, g, b in 0..5. */
    private static final int LEVELS = 6;

    private MapPalette() {}

    @Deprecated
    public static byte matchColor(Color color) {
        if (color.getAlpha() < 128) return 0;
        return (byte) (4 + 36 * level(color.getRed()) + 6 * level(color.getGreen()) + level(color.getBlue()));
    }

    @Deprecated
    public static Color getColor(byte index) {
        int i = (index & 0xFF) - 4;
        if (i < 0 || i >= LEVELS * LEVELS * LEVELS) return new Color(0, 0, 0, 0);
        return new Color(51 * (i / 36), 51 * (i / 6 % 6), 51 * (i % 6));
    }

    private static int level(int channel) {
        return Math.round(channel / 51f);
    }
}
