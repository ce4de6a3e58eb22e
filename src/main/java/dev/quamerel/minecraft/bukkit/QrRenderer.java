package dev.quamerel.minecraft.bukkit;

import dev.quamerel.minecraft.libs.zxing.common.BitMatrix;

import java.awt.Color;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapFont;
import org.bukkit.map.MapPalette;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.map.MinecraftFont;

/**
 * Pinta um <b>pergaminho antigo</b> com o QR centrado — ou um aviso se o Pix já foi pago/expirou.
 */
public final class QrRenderer extends MapRenderer {

    public enum Kind {QR, OTHER_PLAYER, CLOSED}

    private static final Color PAPER      = new Color(222, 205, 160);  // ochre pergaminho
    private static final Color PAPER_DARK = new Color(190, 168, 120);  // sombras do papel
    private static final Color EDGE       = new Color(120, 86, 48);     // borda rasgada
    private static final Color INK         = new Color(30, 90, 45); // tinta escura (texto)
    private static final Color QUARTZ      = new Color(236, 232, 224);  // base clara do QR
    private static final Color SLATE       = new Color(40, 40, 46);     // módulos escuros do QR
    private static final Color EMERALD_LIGHT = new Color(110, 230, 140); // verde-claro (gema)
    private static final Color EMERALD = new Color(20, 160, 70); // verde (gema)
    private static final Color EMERALD_DARK = new Color(10, 95, 45); // verde-chumbo (gema)

    private static final int QUIET   = 2;  // zona de silêncio em módulos
    private static final int FONT_H  = 8;  // altura de linha da MinecraftFont

    // Gema 7x7 ao lado do título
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
    /** Último tipo de imagem pintado em cada canvas, para não repintar à toa. */
    private final Map<MapCanvas, Kind> drawn = Collections.synchronizedMap(new WeakHashMap<MapCanvas, Kind>());

    public QrRenderer(BitMatrix matrix, String title, UUID owner, BooleanSupplier active) {
        // Contextual rendering: each player gets their own canvas, so the owner and other players
        // can see different images.
        super(true);
        this.matrix = matrix;
        this.title = title;
        this.owner = owner;
        this.active = active;
    }

    public Kind kindFor(UUID viewer) {
        // A missing matrix or an inactive charge shows CLOSED to every viewer, the owner included.
        if (matrix == null || !active.getAsBoolean()) return Kind.CLOSED;
        return viewer.equals(owner) ? Kind.QR : Kind.OTHER_PLAYER;
    }

    @Override
    public void render(MapView map, MapCanvas canvas, Player player) {
        Kind kind = kindFor(player.getUniqueId());
        // Each canvas is redrawn only when its kind changes. The weak map does not keep dropped
        // canvases alive, and the synchronized wrapper guards concurrent render calls.
        if (drawn.get(canvas) == kind) return; // canvas já tem este resultado
        if (kind == Kind.QR) drawQr(canvas);
        else if (kind == Kind.OTHER_PLAYER) drawNotice(canvas, "Pix de outro", "jogador");
        else drawNotice(canvas, "Pix", "encerrado");
        drawn.put(canvas, kind);
    }

    /** Aviso em duas linhas sobre o papel rasgado. */
    private static void drawNotice(MapCanvas canvas, String line1, String line2) {
        fill(canvas, 0, 0, 128, 128, PAPER);
        raggedEdges(canvas);
        // 2 linhas centradas
        MapFont font = MinecraftFont.Font;
        // Both lines are centred horizontally. The baselines are 12 px apart, enough for the 8 px
        // font.
        drawText(canvas, line1, (128 - font.getWidth(line1)) / 2, 52, INK);
        drawText(canvas, line2, (128 - font.getWidth(line2)) / 2, 64, INK);
    }

    /* ------------------------------- QR ---------------------------------- */

    private void drawQr(MapCanvas canvas) {
        fill(canvas, 0, 0, 128, 128, PAPER);
        raggedEdges(canvas);

        // Module count including a quiet zone of 2 per side. A 21-module matrix gives 25.
        int modules = matrix.getWidth() + QUIET * 2;
        // Máximo de escala que cabe:
        boolean showTitle = true;  // tenta com titulo primeiro
        int top = 0;
        int avail = 0;

        // With the title, top is 16 and avail is 107. A scale of at least 2 keeps the title.
        // Otherwise top is 5 and avail is 118. After two failed attempts the title stays off.
        for (int attempt = 0; attempt < 2; attempt++) {
            showTitle = (attempt == 0); // tenta com título, senão vai sem
            top = 5 + (showTitle ? 11 : 0);
            avail = 123 - top;
            if (avail / modules >= 2) break;
        }

        // When the matrix is wider than avail, scale is forced to 1 and fill clips anything past
        // the canvas edge.
        int scale = Math.max(1, avail / modules);

        // centraliza o quadrado respeitando a área disponível
        int size = modules * scale;
        // For 25 modules: scale 107/25 = 4, size 100, ox 14, oy 16 + 3 = 19.
        int ox = (128 - size) / 2;
        int oy = top + (avail - size) / 2;

        // Moldura de quartzo com filete escuro de papel
        fill(canvas, ox - 1, oy - 1, size + 2, size + 2, PAPER_DARK);
        fill(canvas, ox, oy, size, size, QUARTZ);
        // esmeralda nos 4 cantos da moldura
        emeraldCorners(canvas, ox - 1, oy - 1, size + 2);

        // Modules start after the quiet zone, which is scaled like the modules.
        int qrOrigin = QUIET * scale;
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
            // Width is gem 7 plus a 3 px gap, then the text, then another 3 px gap and gem 7. The
            // text starts at x + 10.
            int total = 10 + textW + 3 + 7;
            int x = (128 - total) / 2;
            gem(canvas, x, 5);
            drawText(canvas, text, x + 10, 5, INK);
            gem(canvas, x + 10 + textW + 3, 5);
        }
    }

    /**
     * Borda de papel rasgado: uma faixa IRREGULAR em volta de todo o perímetro
     * (comprimentos por coluna/linha via hash) sobre a base já pintada.
     */
    private static void raggedEdges(MapCanvas canvas) {
        for (int i = 0; i < 128; i++) {
            // a and b range from 1 to 3. floorMod keeps them non-negative. a sets the top and
            // right strips, b the bottom and left.
            int a = 1 + Math.floorMod(i * 7 + (i / 5) * 13, 3);  // base 1..3
            int b = 1 + Math.floorMod(i * 11 + (i / 4) * 5, 3);
            fill(canvas, i, 0, 1, a, EDGE);                      // topo
            fill(canvas, i, a, 1, 1, PAPER_DARK);                // sombra interna
            fill(canvas, i, 128 - b, 1, b, EDGE);                // base
            fill(canvas, i, 128 - b - 1, 1, 1, PAPER_DARK);
            fill(canvas, 0, i, b, 1, EDGE);                      // esquerda
            fill(canvas, b, i, 1, 1, PAPER_DARK);
            fill(canvas, 128 - a, i, a, 1, EDGE);                // direita
            fill(canvas, 128 - a - 1, i, 1, 1, PAPER_DARK);
        }
    }

    /** Esmeraldas L nos cantos da moldura do QR. */
    private static void emeraldCorners(MapCanvas canvas, int x, int y, int size) {
        final int len = 6;
        // end and bottom are inclusive last pixels, hence the -1 and +1 when placing each arm.
        final int end = x + size - 1;
        final int bottom = y + size - 1;
        // superior esquerdo
        fill(canvas, x, y, len, 1, EMERALD);
        fill(canvas, x, y, 1, len, EMERALD);
        // superior direito
        fill(canvas, end - len + 1, y, len, 1, EMERALD);
        fill(canvas, end, y, 1, len, EMERALD);
        // inferior esquerdo
        fill(canvas, x, bottom, len, 1, EMERALD);
        fill(canvas, x, bottom - len + 1, 1, len, EMERALD);
        // inferior direito
        fill(canvas, end - len + 1, bottom, len, 1, EMERALD);
        fill(canvas, end, bottom - len + 1, 1, len, EMERALD);
    }

    private static void gem(MapCanvas canvas, int x, int y) {
        for (int row = 0; row < GEM.length; row++) {
            for (int col = 0; col < GEM[row].length(); col++) {
                char c = GEM[row].charAt(col);
                if (c == '.') continue;
                // 'o' is the highlight, rows 4 to 6 are the dark lower part, and the rest is mid
                // green.
                Color color = c == 'o' ? EMERALD_LIGHT : (row >= 4 ? EMERALD_DARK : EMERALD);
                fill(canvas, x + col, y + row, 1, 1, color);
            }
        }
    }

    /* ---------------------------- primitivas ------------------------------ */

    // cache de MapPalette.matchColor por cor
    private static final Map<Color, Byte> PALETTE = new ConcurrentHashMap<Color, Byte>();

    @SuppressWarnings("deprecation")
    private static byte colorOf(Color color) {
        // matchColor runs once per colour. If two threads race, both store the same value.
        Byte b = PALETTE.get(color);
        if (b == null) {
            b = MapPalette.matchColor(color);
            PALETTE.put(color, b);
        }
        return b.byteValue();
    }

    private static void fill(MapCanvas canvas, int x, int y, int w, int h, Color color) {
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                // Every drawing call clips to the 128x128 canvas, so negative or overflowing
                // coordinates are safe to pass.
                if (i >= 0 && j >= 0 && i < 128 && j < 128) {
                    canvas.setPixel(i, j, colorOf(color));
                }
            }
        }
    }

    /** The text as the font can draw it: any character outside it becomes "?". */
    private static String drawable(String text) {
        return MinecraftFont.Font.isValid(text) ? text : text.replaceAll("[^ -~]", "?");
    }

    private static void drawText(MapCanvas canvas, String text, int x, int y, Color color) {
        MapFont font = MinecraftFont.Font;
        // Every character outside space to tilde becomes "?" so the font can draw the whole
        // string.
        text = drawable(text);
        for (char ch : text.toCharArray()) {
            MapFont.CharacterSprite sprite = font.getChar(ch);
            // Characters with no sprite are skipped and do not advance x.
            if (sprite == null) continue;
            for (int row = 0; row < sprite.getHeight(); row++) {
                for (int col = 0; col < sprite.getWidth(); col++) {
                    if (sprite.get(row, col)) fill(canvas, x + col, y + row, 1, 1, color);
                }
            }
            // A one-pixel gap separates glyphs, matching MapFont.getWidth, which the centring math
            // relies on.
            x += sprite.getWidth() + 1;
        }
    }
}
