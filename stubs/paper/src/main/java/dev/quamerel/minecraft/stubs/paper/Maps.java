// Stand-in for the server's maps: ids kept in maps.yml, renderers drawing on per-player canvases.
package dev.quamerel.minecraft.stubs.paper;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.event.server.MapInitializeEvent;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapPalette;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.yaml.snakeyaml.Yaml;

/** Every id below the saved counter is a map; a map's renderers live in memory only, as in the game. */
final class Maps {

    private static final UUID SHARED = new UUID(0, 0);

    private final StandInServer server;
    private final Path file;
    private final Map<Integer, View> loaded = new ConcurrentHashMap<>();
    private int next;

    Maps(StandInServer server, Path file) throws IOException {
        this.server = server;
        this.file = file;
        if (Files.exists(file)) {
            Map<?, ?> saved = new Yaml().load(Files.readString(file));
            next = ((Number) saved.get("next")).intValue();
        }
    }

    synchronized MapView create() {
        int id = next++;
        try {
            Files.writeString(file, new Yaml().dump(Map.of("next", next)));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot save " + file, e);
        }
        View view = new View(id);
        loaded.put(id, view);
        server.plugins.callEvent(new MapInitializeEvent(view));
        return view;
    }

    /** Null for an id never made; a saved map is loaded, and initialized, when first asked for. */
    MapView get(int id) {
        View view;
        synchronized (this) {
            if (id < 0 || id >= next) return null;
            view = loaded.get(id);
            if (view != null) return view;
            view = new View(id);
            loaded.put(id, view);
        }
        server.plugins.callEvent(new MapInitializeEvent(view));
        return view;
    }

    /** What the player sees on the map: each renderer's canvas over the previous ones. */
    static BufferedImage render(MapView map, Player player) {
        View view = (View) map;
        byte[] shown = new byte[128 * 128];
        for (MapRenderer r : view.renderers) {
            Canvas canvas = view.canvases.computeIfAbsent(r, k -> new ConcurrentHashMap<>())
                    .computeIfAbsent(r.isContextual() ? player.getUniqueId() : SHARED, k -> new Canvas());
            r.render(view, canvas, player);
            for (int i = 0; i < shown.length; i++) {
                if (canvas.pixels[i] != 0) shown[i] = canvas.pixels[i];
            }
        }
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < shown.length; i++) {
            @SuppressWarnings("deprecation")
            Color c = MapPalette.getColor(shown[i]);
            image.setRGB(i % 128, i / 128, c.getRGB());
        }
        return image;
    }

    static final class View implements MapView {
        private final int id;
        final CopyOnWriteArrayList<MapRenderer> renderers = new CopyOnWriteArrayList<>();
        final Map<MapRenderer, Map<UUID, Canvas>> canvases = new ConcurrentHashMap<>();

        View(int id) {
            this.id = id;
            // The world's own renderer: blank here, there being no world to draw.
            addRenderer(new MapRenderer() {
                @Override
                public void render(MapView map, MapCanvas canvas, Player player) {
                }
            });
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public List<MapRenderer> getRenderers() {
            return new ArrayList<>(renderers);
        }

        @Override
        public void addRenderer(MapRenderer renderer) {
            // Bukkit's MapView also calls the renderer's initialize with the map when it is added,
            // but this stub only lists the renderer, so initialize is never called.
            renderers.addIfAbsent(renderer);
        }

        @Override
        public boolean removeRenderer(MapRenderer renderer) {
            canvases.remove(renderer);
            return renderers.remove(renderer);
        }

        /**
         * Bukkit's MapView stores this flag and reports it from isTrackingPosition, but this stub
         * ignores it, and setUnlimitedTracking below does the same.
         */
        @Override
        public void setTrackingPosition(boolean tracking) {
        }

        @Override
        public void setUnlimitedTracking(boolean unlimited) {
        }
    }

    static final class Canvas implements MapCanvas {
        final byte[] pixels = new byte[128 * 128];

        @Override
        public void setPixel(int x, int y, byte color) {
            if (x >= 0 && y >= 0 && x < 128 && y < 128) pixels[y * 128 + x] = color;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void setPixelColor(int x, int y, Color color) {
            setPixel(x, y, color == null ? 0 : MapPalette.matchColor(color));
        }
    }
}
