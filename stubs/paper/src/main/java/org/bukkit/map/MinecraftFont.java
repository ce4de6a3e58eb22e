// Stand-in for Bukkit's org.bukkit.map.MinecraftFont: computed placeholder glyphs, not the game's font.
package org.bukkit.map;

public class MinecraftFont extends MapFont {

    public static final MinecraftFont Font = new MinecraftFont();

    /** Printable ASCII, 5x8 each (space 3 wide, blank); a glyph's pixels come from its code. */
    public MinecraftFont() {
        for (char ch = ' '; ch <= '~'; ch++) {
            int width = ch == ' ' ? 3 : 5;
            boolean[] data = new boolean[width * 8];
            long bits = (ch * 0x9E3779B97F4A7C15L) >>> 20;
            for (int i = width; ch != ' ' && i < width * 7; i++) data[i] = (bits >>> (i % 40) & 1) == 1;
            setChar(ch, new CharacterSprite(width, 8, data));
        }
    }
}
