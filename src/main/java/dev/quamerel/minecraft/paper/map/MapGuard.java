/*
 * Cancels inventory, crafting and interaction events that would put a Pix map anywhere but the
 * player's own inventory slots, and removes maps whose charge is not open for the player holding
 * them. Each handler asks QrMaps whether an item is a Pix map. The click, drag and interaction
 * handlers run at LOWEST priority and ignore already-cancelled events. sweep and sweepOnline are
 * not event handlers: they read charge state from the PurchaseStore and clear items in place.
 */
package dev.quamerel.minecraft.paper.map;

import dev.quamerel.minecraft.core.purchase.PurchaseStore;
import dev.quamerel.minecraft.core.purchase.State;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Keeps Pix maps out of containers, crafting grids, bundles, decorated pots and entity
 * interactions, and sweeps maps that no longer belong to an open charge of their holder.
 */
public final class MapGuard implements Listener {

    private final QrMaps maps;
    private final PurchaseStore store;

    public MapGuard(QrMaps maps, PurchaseStore store) {
        this.maps = maps;
        this.store = store;
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player player)) return;
        PlayerInventory inv = player.getInventory();

        // The number-key and off-hand cases matter because those swaps move an item that is
        // neither the clicked item nor on the cursor.
        boolean involved = maps.isPixMap(e.getCurrentItem())
                || maps.isPixMap(e.getCursor())
                || (e.getClick() == ClickType.NUMBER_KEY && e.getHotbarButton() >= 0
                    && maps.isPixMap(inv.getItem(e.getHotbarButton())))
                || (e.getClick() == ClickType.SWAP_OFFHAND && maps.isPixMap(inv.getItemInOffHand()));
        if (!involved) return;

        // Bundles: keep charges out of them entirely.
        if (isBundle(e.getCurrentItem()) || isBundle(e.getCursor())) {
            e.setCancelled(true);
            return;
        }
        // In the player's own inventory only the crafting slots are closed; any other open container blocks the click.
        InventoryType top = e.getView().getTopInventory().getType();
        // In the player's own view, raw slots 0 to 4 are the crafting result and the 2x2 grid.
        // Example: any click on a map with a chest open is cancelled because the top type is
        // CHEST. Moving a map from the hotbar to raw slot 20 of the plain inventory is allowed.
        if (top != InventoryType.CRAFTING || e.getRawSlot() >= 0 && e.getRawSlot() <= 4) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onDrag(InventoryDragEvent e) {
        if (!maps.isPixMap(e.getOldCursor())) return;
        int topSize = e.getView().getTopInventory().getSize();
        // Raw slots below the top inventory's size belong to the top inventory, so touching even
        // one of them cancels the whole drag. This includes the 5-slot crafting grid of the
        // player's own view.
        if (e.getRawSlots().stream().anyMatch(slot -> slot < topSize)) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent e) {
        // The item is read from the hand that made the interaction, so a map held in the off hand
        // is caught too.
        if (maps.isPixMap(e.getPlayer().getInventory().getItem(e.getHand()))) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onInteractAt(PlayerInteractAtEntityEvent e) {
        if (maps.isPixMap(e.getPlayer().getInventory().getItem(e.getHand()))) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onArmorStand(PlayerArmorStandManipulateEvent e) {
        if (maps.isPixMap(e.getPlayerItem())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onInteractBlock(PlayerInteractEvent e) {
        // Only a right-click on a decorated pot while holding a map is stopped; other right-clicks
        // with a map pass.
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (e.getClickedBlock() == null || e.getClickedBlock().getType() != Material.DECORATED_POT) return;
        if (!maps.isPixMap(e.getItem())) return;
        // Decorated pots take items on right-click; deny the block interaction too.
        e.setUseInteractedBlock(Event.Result.DENY);
        e.setCancelled(true);
    }

    /**
     * Runs at HIGHEST without ignoreCancelled, so it clears any result that earlier listeners set
     * whenever a map of either kind is in the grid.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPrepareCraft(PrepareItemCraftEvent e) {
        if (Arrays.stream(e.getInventory().getMatrix()).anyMatch(maps::isPixMap)) {
            e.getInventory().setResult(null);
        }
    }

    /**
     * Clears, by slot index, each item and the cursor item that ownedOpen rejects. Example: a map
     * whose charge is no longer PENDING, or is pending for another player, is removed. Empty slots
     * and ordinary items stay.
     */
    public void sweep(Player player) {
        PlayerInventory inv = player.getInventory();
        ItemStack[] contents = inv.getContents();
        for (int i = 0; i < contents.length; i++) {
            if (!ownedOpen(player, contents[i])) inv.setItem(i, null);
        }
        if (!ownedOpen(player, player.getItemOnCursor())) player.setItemOnCursor(null);
    }

    public void sweepOnline(Server server) {
        server.getOnlinePlayers().forEach(this::sweep);
    }

    /**
     * Legacy maps always fail. A current map passes only if the store has its charge, the charge
     * is PENDING and it belongs to this player. An id missing from the store fails. Items without
     * a charge id, including null, pass.
     */
    private boolean ownedOpen(Player player, ItemStack item) {
        if (maps.isLegacyPixMap(item)) return false;
        return maps.chargeIdOf(item)
                .map(id -> store.get(id)
                        .filter(p -> p.state == State.PENDING && p.playerId.equals(player.getUniqueId()))
                        .isPresent())
                // Not a charge map at all: keep it.
                .orElse(true);
    }

    private static boolean isBundle(ItemStack item) {
        // A suffix match on the material name catches every material whose name ends in BUNDLE.
        return item != null && item.getType().name().endsWith("BUNDLE");
    }
}
