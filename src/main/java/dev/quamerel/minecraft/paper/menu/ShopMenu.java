/*
 * Shows the catalog as a chest inventory and turns a click into the player running /comprar. open
 * builds a Menu holder that records, slot by slot, the sku each item stands for and whom a gift is
 * for. The click and drag listeners recognise the menu by that holder type and cancel every move.
 * The listener itself buys nothing: it closes the inventory and dispatches the command, which goes
 * through the normal command path.
 */
package dev.quamerel.minecraft.paper.menu;

import dev.quamerel.minecraft.core.Money;
import dev.quamerel.minecraft.core.catalog.Catalog;
import dev.quamerel.minecraft.core.catalog.Product;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * O menu do {@code /comprar}: um baú com os produtos do catálogo (ou só os que podem ser
 * presenteados). Um clique compra, ou presenteia, pelo próprio {@code /comprar} do jogador, com
 * todas as regras dele; nada sai do menu.
 */
public final class ShopMenu implements Listener {

  /** Dono do inventário do menu: é por ele que o clique é reconhecido. */
  private static final class Menu implements InventoryHolder {
    final String giftTo;
    /**
     * Index i holds the sku shown in slot i. Its size is also the bound for clickable slots.
     */
    final List<String> skus = new ArrayList<>();
    /**
     * Set right after construction in open, because createInventory needs the holder before the
     * inventory exists.
     */
    Inventory inventory;

    Menu(String giftTo) {
      this.giftTo = giftTo;
    }

    @Override
    public Inventory getInventory() {
      return inventory;
    }
  }

  /** Abre o menu; false se não há produto a mostrar (quem chama cai na lista em chat). */
  public boolean open(Player player, Catalog catalog, String giftTo) {
    List<Product> products = catalog.all().stream()
        .filter(p -> giftTo == null || p.giftable())
        .toList();
    if (products.isEmpty()) {
      return false;
    }
    // Um baú tem no máximo 6 linhas de 9.
    int shown = Math.min(54, products.size());
    // Products past the 54th are not shown.
    Menu menu = new Menu(giftTo);
    // The size rounds up to whole rows: 10 products give (10 + 8) / 9 * 9 = 18 slots, two rows,
    // with the last 8 empty.
    menu.inventory = Bukkit.createInventory(menu, (shown + 8) / 9 * 9,
        Component.text(giftTo == null ? "Loja" : "Presente para " + giftTo));
    for (int i = 0; i < shown; i++) {
      menu.skus.add(products.get(i).sku());
      menu.inventory.setItem(i, icon(products.get(i), giftTo != null));
    }
    player.openInventory(menu.inventory);
    return true;
  }

  private static ItemStack icon(Product product, boolean gift) {
    // A missing or unrecognised icon name falls back to paper.
    Material material = product.icon() == null ? null : Material.matchMaterial(product.icon());
    ItemStack item = new ItemStack(material == null ? Material.PAPER : material, product.iconAmount());
    ItemMeta meta = item.getItemMeta();
    // Italic is switched off because custom item names and lore show in italic by default.
    meta.displayName(Component.text(product.name(), NamedTextColor.AQUA)
        .decoration(TextDecoration.ITALIC, false));
    meta.lore(List.of(
        Component.text(Money.format(product.price()), NamedTextColor.GREEN)
            .decoration(TextDecoration.ITALIC, false),
        Component.text(gift ? "Clique para presentear" : "Clique para comprar", NamedTextColor.GRAY)
            .decoration(TextDecoration.ITALIC, false)));
    if (product.iconGlint()) {
      meta.setEnchantmentGlintOverride(true);
    }
    item.setItemMeta(meta);
    return item;
  }

  @EventHandler
  public void onClick(InventoryClickEvent e) {
    // Inventories not owned by a Menu, including those of other plugins, pass through untouched.
    if (!(e.getView().getTopInventory().getHolder() instanceof Menu menu)) {
      return;
    }
    // Nada sai do menu, nem entra nele.
    e.setCancelled(true);
    int slot = e.getRawSlot();
    // Raw slots of the player's own inventory come after the menu's slots, and the menu has at
    // least as many slots as skus. Clicks there, on empty padding slots, or outside the window (a
    // negative slot) are ignored once cancelled.
    if (slot < 0 || slot >= menu.skus.size() || !(e.getWhoClicked() instanceof Player player)) {
      return;
    }
    String sku = menu.skus.get(slot);
    // The inventory is closed before the command runs. performCommand goes through the same checks
    // as a typed /comprar.
    player.closeInventory();
    // Example: sku "vip" gifted to Ana becomes "comprar presentear Ana vip".
    player.performCommand(menu.giftTo == null
        ? "comprar " + sku
        : "comprar presentear " + menu.giftTo + " " + sku);
  }

  @EventHandler
  public void onDrag(InventoryDragEvent e) {
    // A drag can place items without any click event firing, so it is cancelled separately.
    if (e.getView().getTopInventory().getHolder() instanceof Menu) {
      e.setCancelled(true);
    }
  }
}
