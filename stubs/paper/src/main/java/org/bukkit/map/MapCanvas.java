// Stand-in for Bukkit's org.bukkit.map.MapCanvas: 128x128 palette indexes, 0 transparent.
package org.bukkit.map;

import java.awt.Color;

public interface MapCanvas {

    void setPixel(int x, int y, byte color);

    void setPixelColor(int x, int y, Color color);
}
