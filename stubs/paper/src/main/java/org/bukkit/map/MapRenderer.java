// Stand-in for Bukkit's org.bukkit.map.MapRenderer.
package org.bukkit.map;

import org.bukkit.entity.Player;

public abstract class MapRenderer {

    private final boolean contextual;

    public MapRenderer() {
        this(false);
    }

    /** Contextual: each player gets a canvas of their own. */
    public MapRenderer(boolean contextual) {
        this.contextual = contextual;
    }

    public final boolean isContextual() {
        return contextual;
    }

    public abstract void render(MapView map, MapCanvas canvas, Player player);
}
