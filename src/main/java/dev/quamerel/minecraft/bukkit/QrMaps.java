package dev.quamerel.minecraft.bukkit;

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

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.MapInitializeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

/**
 * A face "mapa" do item pagador.
 *
 * <p>Cada cobrança pendente fica amarrada a um {@code mapId}: o mapa é <b>dedicado</b>,
 * recebe o renderer do QR e serve para achar a cobrança a partir do item.
 *
 * <p>Renderiza um QR (ou um estado {@linkplain QrRenderer.Kind#CLOSED avisando que o pagamento
 * terminou}) e nada mais.
 */
final class QrMaps implements Listener {

  private final PurchaseStore store;

  QrMaps(PurchaseStore store) {
    this.store = store;
  }

  /** Cria e instala Pergaminho de Pix */
  ItemStack itemFor(Player player, Purchase p, String title)
      throws WriterException {
    @SuppressWarnings("deprecation")
    MapView view = p.mapId == null ? null : Compat.getMap(p.mapId);
    if (view == null) {
      @SuppressWarnings("deprecation")
      MapView fresh = Bukkit.createMap(player.getWorld());
      view = fresh;
      // The new id is saved before install, so byMapId already finds this purchase when the map is
      // first looked up.
      store.setMapId(p, Compat.mapId(view));
    }
    // Installing again replaces the renderer, so calling itemFor repeatedly does not stack
    // renderers.
    install(view, p);
    ItemStack item = Compat.mapItem(view);
    ItemMeta meta = item.getItemMeta();
    meta.setDisplayName(ChatColor.AQUA + "Pergaminho de Pix");
    meta.setLore(
        Arrays.asList(
            ChatColor.GRAY + title + " · " + Money.format(p.amount),
            ChatColor.DARK_PURPLE + "" + ChatColor.ITALIC + "Escaneie com o app do banco"));
    item.setItemMeta(meta);
    return item;
  }

  /** Reaplica o QR nos mapas de cobranças ainda pendentes (após reinício). */
  void restoreAll() {
    for (Purchase p : store.inState(State.PENDING)) {
      if (p.mapId == null) continue;
      @SuppressWarnings("deprecation")
      MapView view = Compat.getMap(p.mapId);
      // Charges whose map no longer exists are skipped. Drawing errors are only logged.
      if (view != null) safeInstall(view, p);
    }
  }

  /** Um mapa nosso foi carregado - reinstala o renderer dedicado. */
  @EventHandler
  public void onMapInit(MapInitializeEvent event) {
    @SuppressWarnings("deprecation")
    Optional<Purchase> p = store.byMapId(Compat.mapId(event.getMap()));
    if (p.isPresent()) safeInstall(event.getMap(), p.get());
  }

  /**
   * Redesenha o mapa, mas <b>nunca derruba o plugin</b> nisso: a falha só vai para o log.
   */
  private void safeInstall(MapView view, Purchase p) {
    try {
      install(view, p);
    } catch (WriterException | RuntimeException e) {
      Bukkit.getLogger()
          .warning("[Quamerel] Falha ao redesenhar o mapa de " + p.chargeId + ": " + e.getMessage());
    }
  }

  private void install(MapView view, Purchase p) throws WriterException {
    BitMatrix matrix = null;
    // A null or empty brCode leaves the matrix null, which QrRenderer shows as CLOSED.
    if (p.brCode != null && !p.brCode.isEmpty()) {
      Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
      // Margin 0 because QrRenderer draws its own quiet zone. Level L gives the smallest matrix
      // and so the largest module scale. With size 0x0 the writer returns one bit per module.
      hints.put(EncodeHintType.MARGIN, 0);
      hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
      matrix = new QRCodeWriter().encode(p.brCode, BarcodeFormat.QR_CODE, 0, 0, hints);
    }
    // All existing renderers, the default included, are removed so only the QR renderer draws on
    // this map.
    for (MapRenderer r : view.getRenderers()) view.removeRenderer(r);
    String chargeId = p.chargeId;
    // O QR só aparece enquanto a cobrança estiver PENDING.
    view.addRenderer(
        new QrRenderer(
            matrix,
            "PIX - " + Money.format(p.amount),
            p.playerId,
            () -> {
              // The state is read again on each check, so the map switches to "closed" after
              // payment without being reinstalled.
              Optional<Purchase> now = store.get(chargeId);
              return now.isPresent() && now.get().state == State.PENDING;
            }));
  }

  /* --------------------------- mapa = cobrança ----------------------------- */

  /** A cobrança do item é achada pelo {@code mapId} dele. */
  boolean isPixMap(ItemStack item) {
    return chargeIdOf(item).isPresent();
  }

  Optional<String> chargeIdOf(ItemStack item) {
    int id = Compat.mapIdOf(item);
    // A negative id means the item is not a map.
    if (id < 0) return Optional.empty();
    @SuppressWarnings("deprecation")
    Optional<Purchase> p = store.byMapId(id);
    return p.isPresent() ? Optional.of(p.get().chargeId) : Optional.empty();
  }

  /** Tira do inventário e do cursor do jogador os mapas desta cobrança. */
  void removeFrom(Player player, String chargeId) {
    ItemStack[] contents = player.getInventory().getContents();
    for (int i = 0; i < contents.length; i++) {
      // Calling equals on chargeId keeps a non-map (empty) result from matching.
      if (chargeId.equals(chargeIdOf(contents[i]).orElse(null)))
        player.getInventory().setItem(i, null);
    }
    if (chargeId.equals(chargeIdOf(player.getItemOnCursor()).orElse(null)))
      player.setItemOnCursor(null);
  }
}
