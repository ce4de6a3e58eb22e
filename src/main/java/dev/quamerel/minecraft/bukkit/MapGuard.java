package dev.quamerel.minecraft.bukkit;

import dev.quamerel.minecraft.core.purchase.Purchase;
import dev.quamerel.minecraft.core.purchase.PurchaseStore;
import dev.quamerel.minecraft.core.purchase.State;

import java.util.Optional;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Mantém o mapa do Pix no devido lugar.
 *
 * <p>Regras:
 * <ul>
 * <li>Com um container aberto, qualquer clique envolvendo o mapa do Pix é cancelado.</li>
 * <li>No inventário próprio ({@code CRAFTING}) o mapa anda livre, exceto na grade de
 * craft (slots 0 a 4).</li>
 * <li>Em <b>bundle</b>, <b>armor stand</b> e <b>crafting</b> ele é bloqueado.</li>
 * <li>Arrastar o mapa para o inventário superior é cancelado.</li>
 * </ul>
 *
 * <p>Interagir com entidades segurando o mapa (em qualquer mão) também é cancelado.
 */
final class MapGuard implements Listener {

    private final QrMaps maps;
    private final PurchaseStore store;

    MapGuard(QrMaps maps, PurchaseStore store) {
        this.maps = maps;
        this.store = store;
    }

    // ---- inventário ------------------------------------------------------------

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onClick(InventoryClickEvent e) {
        // Non-player clickers are ignored; everything below needs a player inventory.
        if (!(e.getWhoClicked() instanceof Player)) return;
        Player player = (Player) e.getWhoClicked();
        PlayerInventory inv = player.getInventory();

        // A map counts as involved if it is in the clicked slot, on the cursor, in the hotbar slot
        // a number key would swap in, or in the off hand for the off-hand swap key. The swap key
        // is matched by name, so the ClickType constant is never referenced directly.
        boolean involved = maps.isPixMap(e.getCurrentItem()) || maps.isPixMap(e.getCursor())
                || e.getClick() == ClickType.NUMBER_KEY
                && e.getHotbarButton() >= 0 && maps.isPixMap(inv.getItem(e.getHotbarButton()))
                || "SWAP_OFFHAND".equals(e.getClick().name()) && maps.isPixMap(Compat.offHand(player));
        if (!involved) return;

        // num bundle (clique esquerdo OU direito, seja no cursor seja no slot)
        if (isBundle(e.getCurrentItem()) || isBundle(e.getCursor())) {
            e.setCancelled(true);
            return;
        }

        // With only the player's own inventory open (top type CRAFTING), raw slots 0 to 4 are the
        // craft result and the 2x2 grid. Any other open top inventory blocks every involved click.
        InventoryType top = e.getView().getTopInventory().getType();

        // Container aberto: bloqueia sempre. Inventário próprio: só a grade de craft (0 a 4).
        if (top != InventoryType.CRAFTING
                || e.getRawSlot() >= 0 && e.getRawSlot() <= 4) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onDrag(InventoryDragEvent e) {
        // Only drags that start with a Pix map on the cursor matter.
        if (!maps.isPixMap(e.getOldCursor())) return;
        int topSize = e.getView().getTopInventory().getSize();
        for (int slot : e.getRawSlots()) {
            // Raw slots below the top inventory size belong to the upper inventory. A single such
            // slot cancels the whole drag.
            if (slot >= topSize) continue; // só slots do inventário superior cancelam
            e.setCancelled(true);
            return;
        }
    }

    // ---- mundo -----------------------------------------------------------------

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent e) {
        if (holdsMap(e.getPlayer())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onInteractAt(PlayerInteractAtEntityEvent e) {
        if (holdsMap(e.getPlayer())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onArmorStand(PlayerArmorStandManipulateEvent e) {
        if (maps.isPixMap(e.getPlayerItem())) e.setCancelled(true);
    }

    /**
     * HIGHEST runs after lower priorities, so a result another listener set is still cleared. No
     * ignoreCancelled here because this event cannot be cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPrepareCraft(PrepareItemCraftEvent e) {
        for (ItemStack it : e.getInventory().getMatrix()) {
            if (maps.isPixMap(it)) {
                e.getInventory().setResult(null);
                return;
            }
        }
    }

    private boolean holdsMap(Player p) {
        return maps.isPixMap(Compat.inHand(p)) || maps.isPixMap(Compat.offHand(p));
    }

    // ---- varredura -------------------------------------------------------------

    /**
     * Remove do inventário e do cursor do jogador todo mapa do Pix que não seja de uma
     * cobrança ainda pendente dele mesmo.
     */
    @SuppressWarnings("deprecation")
    void sweep(Player player) {
        PlayerInventory inv = player.getInventory();
        ItemStack[] contents = inv.getContents();
        for (int i = 0; i < contents.length; i++) {
            // Contents indexes match setItem slots. Items that are not Pix maps return true and
            // stay.
            if (!ownedOpen(player, contents[i])) inv.setItem(i, null);
        }
        if (!ownedOpen(player, player.getItemOnCursor())) player.setItemOnCursor(null);
    }

    /**
     * Varre todos os jogadores online.
     */
    void sweepOnline(Server server) {
        for (Player p : server.getOnlinePlayers()) sweep(p);
    }

    private boolean ownedOpen(Player player, ItemStack item) {
        Optional<String> id = maps.chargeIdOf(item);
        // Returning true means "keep", so non-map items survive a sweep.
        if (!id.isPresent()) return true; // não é mapa do Pix - não nos interessa
        Optional<Purchase> p = store.get(id.get());
        // o mapa do jogador que ainda deve PENDING pode ficar; qualquer outro sai.
        return p.isPresent()
                && p.get().state == State.PENDING
                && p.get().playerId.equals(player.getUniqueId());
    }

    private static boolean isBundle(ItemStack item) {
        // Matched by name suffix, so any material ending in BUNDLE counts without referencing a
        // constant.
        return item != null && item.getType().name().endsWith("BUNDLE");
    }
}
