/*
 * Builds filled-map items tagged with a charge id and keeps a QR renderer attached to each
 * charge's map view. itemFor reuses or creates the view, saves its id through the PurchaseStore
 * and installs the renderer. restoreAll and onMapInit reinstall the renderer later through
 * safeInstall, which logs failures instead of throwing. The string tag that itemFor writes is what
 * chargeIdOf, isPixMap and removeFrom read back. A second, read-only key marks legacy maps.
 */
package dev.quamerel.minecraft.paper.map;

import dev.quamerel.minecraft.core.Money;
import dev.quamerel.minecraft.core.purchase.Purchase;
import dev.quamerel.minecraft.core.purchase.PurchaseStore;
import dev.quamerel.minecraft.core.purchase.State;
import dev.quamerel.minecraft.libs.zxing.BarcodeFormat;
import dev.quamerel.minecraft.libs.zxing.EncodeHintType;
import dev.quamerel.minecraft.libs.zxing.WriterException;
import dev.quamerel.minecraft.libs.zxing.common.BitMatrix;
import dev.quamerel.minecraft.libs.zxing.qrcode.QRCodeWriter;
import dev.quamerel.minecraft.libs.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.MapInitializeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;
import org.bukkit.persistence.PersistentDataType;

/**
 * Builds the Pix map items and keeps their QR renderers installed.
 */
public final class QrMaps implements Listener {

    /**
     * Persistent-data key holding the charge id as a string; items are recognised only by this
     * tag, not by their name or lore.
     */
    private final NamespacedKey chargeKey;
    private final PurchaseStore store;
    private final Function<Purchase, String> titleOf;

    public QrMaps(NamespacedKey chargeKey, PurchaseStore store, Function<Purchase, String> titleOf) {
        this.chargeKey = chargeKey;
        this.store = store;
        this.titleOf = titleOf;
    }

    /** Issues the map item for this charge, reusing the charge's {@link MapView} when it still exists. */
    public ItemStack itemFor(Player player, Purchase p, String title) throws WriterException {
        // If the stored id has no view, a new view is created in the player's world and its id is
        // saved, so later restores and map-init lookups find it.
        MapView view = p.mapId == null ? null : Bukkit.getMap(p.mapId);
        if (view == null) {
            view = Bukkit.createMap(player.getWorld());
            store.setMapId(p, view.getId());
        }
        install(view, p);

        ItemStack item = new ItemStack(Material.FILLED_MAP);
        MapMeta meta = (MapMeta) item.getItemMeta();
        meta.setMapView(view);
        meta.displayName(Component.text("Pergaminho de Pix", NamedTextColor.AQUA)
                .decoration(TextDecoration.ITALIC, false));
        meta.lore(List.of(
                Component.text(title + " \u00b7 " + Money.format(p.amount), NamedTextColor.GRAY)
                        .decoration(TextDecoration.ITALIC, false),
                Component.text("Escaneie com o app do banco", NamedTextColor.DARK_PURPLE)));
        meta.setEnchantmentGlintOverride(true);
        meta.getPersistentDataContainer().set(chargeKey, PersistentDataType.STRING, p.chargeId);
        item.setItemMeta(meta);
        return item;
    }

    /** Reinstalls the renderer on the map of every pending charge. */
    public void restoreAll() {
        // Skips charges without a recorded map id or whose view is gone. A failed install is
        // logged and the loop moves on to the next charge.
        for (Purchase p : store.inState(State.PENDING)) {
            if (p.mapId == null) continue;
            MapView view = Bukkit.getMap(p.mapId);
            if (view != null) safeInstall(view, p);
        }
    }

    /** Installs the renderer when the map of a known charge is initialized. */
    @EventHandler
    public void onMapInit(MapInitializeEvent event) {
        // Maps not linked to any charge in the store get no renderer.
        store.byMapId(event.getMap().getId()).ifPresent(p -> safeInstall(event.getMap(), p));
    }

    private void safeInstall(MapView view, Purchase p) {
        try {
            install(view, p);
        } catch (WriterException | RuntimeException e) {
            Bukkit.getLogger().warning("[Quamerel] Falha ao redesenhar o mapa de " + p.chargeId + ": " + e.getMessage());
        }
    }

    private void install(MapView view, Purchase p) throws WriterException {
        // A missing or empty code leaves the matrix null, which the renderer draws as a closed
        // charge. Width and height 0 ask the writer for its smallest output, one cell per module.
        // Margin 0 leaves the quiet zone to the renderer, which adds QUIET modules on each side.
        BitMatrix matrix = p.brCode == null || p.brCode.isEmpty() ? null
                : new QRCodeWriter().encode(p.brCode, BarcodeFormat.QR_CODE, 0, 0, Map.of(
                        EncodeHintType.MARGIN, 0, EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L));

        // Replace rather than append: renderers stack on a view.
        view.getRenderers().forEach(view::removeRenderer);
        // Tracking settings are cosmetic: a RuntimeException from either setter is logged at FINE
        // and the renderer is still added.
        quietly(() -> view.setTrackingPosition(false));
        quietly(() -> view.setUnlimitedTracking(false));
        // Only the payer sees the QR, and only while the charge is still pending.
        String chargeId = p.chargeId;
        // The supplier captures only the id and re-reads the store on each call, so a charge
        // leaving PENDING changes the picture without a reinstall. An id no longer in the store
        // reads as inactive.
        view.addRenderer(new QrRenderer(matrix, "PIX - " + Money.format(p.amount), p.playerId,
                () -> store.get(chargeId).map(x -> x.state == State.PENDING).orElse(false)));
    }

    private static void quietly(Runnable setter) {
        try { setter.run(); }
        catch (RuntimeException e) { Bukkit.getLogger().log(Level.FINE, "[Quamerel] Ajuste cosm\u00e9tico do mapa ignorado", e); }
    }

    /**
     * Charge key used by older builds, read-only: maps carrying it are always removed by the sweep.
     */
    private static final NamespacedKey LEGACY_CHARGE_KEY = NamespacedKey.fromString("rivoopoc:charge-id");

    public boolean isPixMap(ItemStack it) {
        return chargeIdOf(it).isPresent() || isLegacyPixMap(it);
    }

    public boolean isLegacyPixMap(ItemStack it) {
        // Needs a filled map with item meta before it reads the container. Only the tag's presence
        // as a string is checked; its value is never read.
        if (it == null || it.getType() != Material.FILLED_MAP || !it.hasItemMeta()) return false;
        return it.getItemMeta().getPersistentDataContainer().has(LEGACY_CHARGE_KEY, PersistentDataType.STRING);
    }

    public Optional<String> chargeIdOf(ItemStack it) {
        // Empty for null, non-map items, maps without meta and maps without the tag.
        if (it == null || it.getType() != Material.FILLED_MAP || !it.hasItemMeta()) return Optional.empty();
        return Optional.ofNullable(it.getItemMeta().getPersistentDataContainer()
                .get(chargeKey, PersistentDataType.STRING));
    }

    /**
     * Clears each slot, and the cursor, whose charge id equals the given one; legacy maps and maps
     * of other charges stay.
     */
    public void removeFrom(Player player, String chargeId) {
        ItemStack[] contents = player.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) {
            if (chargeIdOf(contents[i]).filter(chargeId::equals).isPresent()) player.getInventory().setItem(i, null);
        }
        if (chargeIdOf(player.getItemOnCursor()).filter(chargeId::equals).isPresent()) player.setItemOnCursor(null);
    }
}
