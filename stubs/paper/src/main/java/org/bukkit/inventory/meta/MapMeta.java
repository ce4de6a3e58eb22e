// Stand-in for Bukkit's org.bukkit.inventory.meta.MapMeta.
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

public interface MapMeta extends ItemMeta {

    boolean hasMapView();

    MapView getMapView();

    void setMapView(MapView map);
}
