// Stand-in for Bukkit's org.bukkit.map.MapView.
package org.bukkit.map;

import java.util.List;

public interface MapView {

    int getId();

    /** A copy: removing while iterating is safe. */
    List<MapRenderer> getRenderers();

    void addRenderer(MapRenderer renderer);

    boolean removeRenderer(MapRenderer renderer);

    void setTrackingPosition(boolean tracking);

    void setUnlimitedTracking(boolean unlimited);
}
