// Stand-in for Bukkit's org.bukkit.map.MapFont.
package org.bukkit.map;

import java.util.HashMap;
import java.util.Map;

public class MapFont {

    private final Map<Character, CharacterSprite> chars = new HashMap<>();

    public void setChar(char ch, CharacterSprite sprite) {
        chars.put(ch, sprite);
    }

    public CharacterSprite getChar(char ch) {
        return chars.get(ch);
    }

    /** Glyph widths plus one pixel between glyphs. */
    public int getWidth(String text) {
        if (!isValid(text)) throw new IllegalArgumentException("text contains invalid characters");
        int width = 0;
        for (char ch : text.toCharArray()) width += chars.get(ch).getWidth();
        return text.isEmpty() ? 0 : width + text.length() - 1;
    }

    /**
     * Bukkit's isValid and getWidth skip the colour-code character; here it needs a glyph like any
     * other.
     */
    public boolean isValid(String text) {
        for (char ch : text.toCharArray()) {
            if (!chars.containsKey(ch)) return false;
        }
        return true;
    }

    public static class CharacterSprite {
        private final int width;
        private final int height;
        private final boolean[] data;

        public CharacterSprite(int width, int height, boolean[] data) {
            this.width = width;
            this.height = height;
            this.data = data;
        }

        public boolean get(int row, int col) {
            return row >= 0 && col >= 0 && row < height && col < width && data[row * width + col];
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
