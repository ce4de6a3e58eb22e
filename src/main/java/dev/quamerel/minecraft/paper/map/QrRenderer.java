package dev.quamerel.minecraft.paper.map;

import dev.quamerel.minecraft.libs.zxing.common.BitMatrix;

import java.awt.Color;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapFont;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.map.MinecraftFont;

/**
 * Hand-drawn map raster: aged parchment, a ragged border, a centered title between pixel
 * gems, and the QR on a light badge. Other players and closed charges see a notice instead.
 */
public final class QrRenderer extends MapRenderer {

    private static final int MAP_SIZE = 128;

    /** What the canvas shows for one viewer: the charge itself, or one of two notices. */
    public enum Kind { QR, OTHER_PLAYER, CLOSED }

    private static final Color PAPER = new Color(0xDE, 0xCD, 0xA0);
    private static final Color PAPER_DARK = new Color(0xBE, 0xA8, 0x78);
    private static final Color EDGE = new Color(0x78, 0x56, 0x30);
    private static final Color INK = new Color(0x1E, 0x5A, 0x2D);
    private static final Color QUARTZ = new Color(0xEC, 0xE8, 0xE0);
    private static final Color SLATE = new Color(0x28, 0x28, 0x2E);
    private static final Color EMERALD_LIGHT = new Color(0x6E, 0xE6, 0x8C);
    private static final Color EMERALD = new Color(0x14, 0xA0, 0x46);
    private static final Color EMERALD_DARK = new Color(0x0A, 0x5F, 0x2D);

    private static final int QUIET = 2;
    private static final int FONT_H = 8;
    /** 7x7 pixel-art emerald gem: '#' facet, 'o' highlight, '.' void. */
    private static final String[] GEM = {
        "...#...",
        "..##o..",
        ".##oo#.",
        "##oo###",
        ".#o###.",
        "..###..",
        "...#...",
    };

    private final BitMatrix matrix;
    private final String title;
    private final UUID owner;
    private final BooleanSupplier active;
    /** What each canvas last displayed, so unchanged canvases are not redrawn. */
    private final Map<MapCanvas, Kind> drawn =
            Collections.synchronizedMap(new WeakHashMap<>());

    public QrRenderer(BitMatrix matrix, String title, UUID owner, BooleanSupplier active) {
        super(true); // contextual: each viewer gets their own canvas
        this.matrix = matrix;
        this.title = title;
        this.owner = owner;
        this.active = active;
    }

    /** The QR for the owner of an active charge; a notice for anyone else or a closed charge. */
    public Kind kindFor(UUID viewer) {
        // With no matrix, every viewer sees the closed notice, the owner included.
        if (matrix == null || !active.getAsBoolean()) return Kind.CLOSED;
        return viewer.equals(owner) ? Kind.QR : Kind.OTHER_PLAYER;
    }

    @Override
    public void render(MapView map, MapCanvas canvas, Player player) {
        Kind kind = kindFor(player.getUniqueId());
        // The canvas is redrawn only when the kind changes. A charge that closes while held flips
        // to CLOSED on the next render.
        if (drawn.get(canvas) == kind) return;
        switch (kind) {
            case QR -> drawQr(canvas);
            case OTHER_PLAYER -> drawNotice(canvas, "Pix de outro", "jogador");
            case CLOSED -> drawNotice(canvas, "Pix", "encerrado");
        }
        drawn.put(canvas, kind);
    }

    private static void drawNotice(MapCanvas canvas, String line1, String line2) {
        fill(canvas, 0, 0, MAP_SIZE, MAP_SIZE, PAPER);
        raggedEdges(canvas);
        MapFont font = MinecraftFont.Font;
        // Lines are centred on the 128-pixel width, 12 pixels apart, which leaves room for the
        // 8-pixel font.
        drawText(canvas, line1, (MAP_SIZE - font.getWidth(line1)) / 2, 52, INK);
        drawText(canvas, line2, (MAP_SIZE - font.getWidth(line2)) / 2, 64, INK);
    }

    private void drawQr(MapCanvas canvas) {
        fill(canvas, 0, 0, MAP_SIZE, MAP_SIZE, PAPER);
        raggedEdges(canvas);

        // Fit the title above the QR; drop it only when the code needs the room.
        int modules = matrix.getWidth() + 2 * QUIET;
        int top = 0;
        int avail = 0;
        boolean showTitle = true;
        // First the title is tried, then it is dropped if scale 2 does not fit. Example with the
        // title: top is 16 and avail is 107, and 107 / 33 gives scale 3.
        for (int attempt = 0; attempt < 2; attempt++) {
            showTitle = attempt == 0;
            top = 5 + (showTitle ? FONT_H + 3 : 0);
            // 123 leaves a 5-pixel margin at the bottom, matching the top inset of 5.
            avail = 123 - top;
            if (avail / modules >= 2) break;
        }
        // If even the no-title pass is below 2, the scale falls back to 1.
        int scale = Math.max(1, avail / modules);
        int size = modules * scale;
        int ox = (MAP_SIZE - size) / 2;
        // Example: size is 99, so ox = (128 - 99) / 2 = 14 and oy = 16 + (107 - 99) / 2 = 20.
        int oy = top + (avail - size) / 2;

        // Light badge holding the quiet zone, framed with emerald corner marks.
        fill(canvas, ox - 1, oy - 1, size + 2, size + 2, PAPER_DARK);
        fill(canvas, ox, oy, size, size, QUARTZ);
        emeraldCorners(canvas, ox - 1, oy - 1, size + 2);

        // Plot each dark module of the matrix.
        int qrOrigin = QUIET * scale; // the badge is already the margin
        for (int mx = 0; mx < matrix.getWidth(); mx++) {
            for (int my = 0; my < matrix.getHeight(); my++) {
                if (matrix.get(mx, my)) {
                    fill(canvas, ox + qrOrigin + mx * scale, oy + qrOrigin + my * scale, scale, scale, SLATE);
                }
            }
        }

        if (showTitle) {
            MapFont font = MinecraftFont.Font;
            // Measured as drawText draws it.
            String text = drawable(title);
            int textW = font.getWidth(text);
            // The width is gem, 3-pixel gap, text, gap, gem. The text therefore starts 10 pixels
            // after x.
            int total = 7 + 3 + textW + 3 + 7;
            int x = (MAP_SIZE - total) / 2;
            gem(canvas, x, 5);
            drawText(canvas, text, x + 10, 5, INK);
            gem(canvas, x + 10 + textW + 3, 5);
        }
    }

    /** Paper with uneven deckle edges, deterministic so the rim never shimmers between frames. */
    private static void raggedEdges(MapCanvas canvas) {
        for (int i = 0; i < MAP_SIZE; i++) {
            // floorMod keeps each rim at 1 to 3 pixels, and the same i always gives the same
            // depth.
            int a = 1 + Math.floorMod(i * 7 + (i / 5) * 13, 3); // top and right rims
            int b = 1 + Math.floorMod(i * 11 + (i / 4) * 5, 3); // bottom and left rims
            fill(canvas, i, 0, 1, a, EDGE);
            fill(canvas, i, a, 1, 1, PAPER_DARK); // darker line just inside the rim
            fill(canvas, i, MAP_SIZE - b, 1, b, EDGE);
            fill(canvas, i, MAP_SIZE - b - 1, 1, 1, PAPER_DARK);
            fill(canvas, 0, i, b, 1, EDGE);
            fill(canvas, b, i, 1, 1, PAPER_DARK);
            fill(canvas, MAP_SIZE - a, i, a, 1, EDGE);
            fill(canvas, MAP_SIZE - a - 1, i, 1, 1, PAPER_DARK);
        }
    }

    private static void emeraldCorners(MapCanvas canvas, int x, int y, int size) {
        int len = 6;
        int x2 = x + size - 1;
        int y2 = y + size - 1;
        fill(canvas, x, y, len, 1, EMERALD);
        fill(canvas, x, y, 1, len, EMERALD);
        fill(canvas, x2 - len + 1, y, len, 1, EMERALD);
        fill(canvas, x2, y, 1, len, EMERALD);
        fill(canvas, x, y2, len, 1, EMERALD);
        fill(canvas, x, y2 - len + 1, 1, len, EMERALD);
        fill(canvas, x2 - len + 1, y2, len, 1, EMERALD);
        fill(canvas, x2, y2 - len + 1, 1, len, EMERALD);
    }

    private static void gem(MapCanvas canvas, int x, int y) {
        for (int row = 0; row < GEM.length; row++) {
            for (int col = 0; col < GEM[row].length(); col++) {
                char c = GEM[row].charAt(col);
                if (c == '.') continue;
                // Rows 4 and below use the darker shade for the lower facets.
                Color color = c == 'o' ? EMERALD_LIGHT : (row >= 4 ? EMERALD_DARK : EMERALD);
                fill(canvas, x + col, y + row, 1, 1, color);
            }
        }
    }

    private static void fill(MapCanvas canvas, int x, int y, int w, int h, Color color) {
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                // Drawing is clipped to 0..127, so callers may pass rectangles that start at -1 or
                // run past the edge.
                if (i >= 0 && j >= 0 && i < MAP_SIZE && j < MAP_SIZE) canvas.setPixelColor(i, j, color);
            }
        }
    }

    /** The text as the font can draw it: any character outside it becomes "?". */
    private static String drawable(String text) {
        return MinecraftFont.Font.isValid(text) ? text : text.replaceAll("[^ -~]", "?");
    }

    private static void drawText(MapCanvas canvas, String text, int x, int y, Color color) {
        MapFont font = MinecraftFont.Font;
        // The class " -~" covers space through tilde. Any other character becomes "?" so the
        // default font can draw it.
        text = drawable(text);
        for (char ch : text.toCharArray()) {
            MapFont.CharacterSprite sprite = font.getChar(ch);
            if (sprite == null) continue;
            for (int row = 0; row < sprite.getHeight(); row++) {
                for (int col = 0; col < sprite.getWidth(); col++) {
                    if (sprite.get(row, col)) fill(canvas, x + col, y + row, 1, 1, color);
                }
            }
            // The cursor advances by the sprite's own width, so the text is proportional rather
            // than fixed-width.
            x += sprite.getWidth() + 1; // 1px tracking
        }
    }
}
