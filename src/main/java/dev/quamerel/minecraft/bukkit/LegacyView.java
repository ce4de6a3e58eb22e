/*
 * Turns purchase events into what one player sees and hears: chat lines, clickable Bungee chat
 * components, titles through Compat, sounds, and the QR map item from QrMaps. Each rich message
 * goes through player.spigot(); when that throws, send returns false and the caller sends an
 * equivalent plain-text line, so servers without components still get the content. created,
 * reshown, paid and expired remove the map for the relevant charge id before acting. paid and
 * expired look the player up by id and do nothing when the player is offline.
 */
package dev.quamerel.minecraft.bukkit;

import dev.quamerel.minecraft.core.Money;
import dev.quamerel.minecraft.core.catalog.Catalog;
import dev.quamerel.minecraft.core.catalog.Product;
import dev.quamerel.minecraft.core.platform.PurchaseView;
import dev.quamerel.minecraft.core.purchase.Purchase;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.logging.Level;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Mensagens, títulos, mapas e sons da compra no Bukkit, com fallback para texto simples. */
final class LegacyView implements PurchaseView {

    /**
     * Resolved once when the class loads; null when the COPY_TO_CLIPBOARD constant is missing or
     * cannot load, and then payment info has no copy button.
     */
    private static final ClickEvent.Action COPY = copyAction();

    private final Server server;
    private final QrMaps maps;

    LegacyView(Server server, QrMaps maps) {
        this.server = server;
        this.maps = maps;
    }

    void created(Player player, Purchase p, Product product, List<Purchase> superseded) {
        // Maps of superseded charges are removed before the new map is handed over.
        for (Purchase old : superseded) maps.removeFrom(player, old.chargeId);
        giveMap(player, p, product);
        sendPaymentInfo(player, p);
        Compat.title(player, ChatColor.GREEN + "" + ChatColor.BOLD + "Pergaminho de Pix",
                ChatColor.YELLOW + "Escaneie o QR no mapa");
        // The names are tried in order and the first one the Sound enum accepts is played.
        sound(player, "UI_CARTOGRAPHY_TABLE_TAKE_RESULT", "ITEM_BOOK_PAGE_TURN", "ORB_PICKUP");
    }

    void reshown(Player player, Purchase p, Product product) {
        player.sendMessage(ChatColor.YELLOW + "Você já tem um Pix aguardando pagamento:");
        // The existing map for this charge is removed before giving it again.
        maps.removeFrom(player, p.chargeId);
        giveMap(player, p, product);
        sendPaymentInfo(player, p);
    }

    void free(Player player, Product product) {
        player.sendMessage(ChatColor.GREEN + "Pedido confirmado! Entregando " + product.name() + ".");
    }

    @Override
    public void paid(Purchase p, Product product) {
        Player player = server.getPlayer(p.playerId);
        // A player who is offline gets nothing here; paidWhileOffline is the separate hook for
        // that case.
        if (player == null) return;
        maps.removeFrom(player, p.chargeId);
        player.sendMessage(ChatColor.GREEN + "Pagamento confirmado! Entregando " + product.name() + ".");
        Compat.title(player, ChatColor.GREEN + "" + ChatColor.BOLD + "Pagamento confirmado!",
                ChatColor.WHITE + product.name() + " entregue");
        sound(player, "UI_TOAST_CHALLENGE_COMPLETE", "ENTITY_PLAYER_LEVELUP", "LEVEL_UP");
    }

    @Override
    public void expired(Purchase p, boolean replacedByNewer) {
        // expired may fire for a player who is not online; nothing happens then, not even map
        // removal.
        Player player = server.getPlayer(p.playerId);
        if (player == null) return;
        maps.removeFrom(player, p.chargeId);
        if (replacedByNewer) return; //Substituído por outro Pix: só tira o mapa.
        Compat.title(player, ChatColor.RED + "" + ChatColor.BOLD + "Pix expirado",
                ChatColor.GRAY + "Use /comprar " + p.sku + " para gerar outro");
        player.sendMessage(ChatColor.RED + "Seu Pix expirou. Use /comprar " + p.sku + " para gerar outro.");
        sound(player, "ENTITY_VILLAGER_NO", "VILLAGER_NO");
    }

    @Override
    public void paidWhileOffline(Purchase p) {
    }

    void payOnSite(Player player, Product product, String url) {
        TextComponent pay = link("[Pagar no site]", ChatColor.YELLOW,
                new ClickEvent(ClickEvent.Action.OPEN_URL, url), url);
        // If components fail, the fallback line carries the raw URL in place of the clickable
        // button.
        if (!send(player,new TextComponent(ChatColor.AQUA + product.name() + " - "
                        + Money.format(product.price()) + ". "), pay)) {
            player.sendMessage(ChatColor.AQUA + product.name() + " - "
                    + Money.format(product.price()) + ". Pague em: " + url);
        }
        // This notice is sent whether or not the component message succeeded.
        player.sendMessage(ChatColor.GRAY
                + "Esta loja não está recebendo Pix no jogo agora. "
                + "Pague pelo link; o item chega aqui assim que o pagamento for confirmado.");
    }

    void listProducts(Player player, Catalog catalog) {
        if (catalog.all().isEmpty()) {
            player.sendMessage(ChatColor.GRAY + "Nenhum produto à venda ainda.");
            return;
        }
        player.sendMessage(ChatColor.GOLD + "Produtos disponíveis:");
        for (Product product : catalog.all()) {
            String line = ChatColor.WHITE + " " + product.name() + " - "
                    + Money.format(product.price()) + " ";
            TextComponent buy = link("[/comprar " + product.sku() + "]", ChatColor.GREEN,
                    new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/comprar " + product.sku()),
                    "Comprar");
            // Each product falls back on its own, so one failed component send still lists that
            // product as plain text.
            if (!send(player,new TextComponent(line), buy)) {
                player.sendMessage(line + ChatColor.GREEN + "/comprar " + product.sku());
            }
        }
    }

    void giveMap(Player player, Purchase p, Product product) {
        try {
            ItemStack map = maps.itemFor(player, p, product.name());
            // The current hand item is read before the map replaces it, so it can be put back into
            // the inventory.
            ItemStack current = Compat.inHand(player);
            Compat.setInHand(player, map);
            if (!Compat.isAir(current)) { //O item que estava na mão vai para o inventário; o que não couber cai no chão.
                for (ItemStack left : player.getInventory().addItem(current).values()) {
                    player.getWorld().dropItem(player.getLocation(), left);
                }
            }
        } catch (Exception e) {
            // Any failure only logs a warning; the callers still send the payment text, so the
            // player can pay without the map.
            server.getLogger().log(Level.WARNING, "Falha ao gerar mapa QR: " + e.getMessage());
        }
    }

    private void sendPaymentInfo(Player player, Purchase p) {
        // Truncated to whole minutes and floored at zero: 90 s left shows 1 min, and an expiry
        // already past shows 0.
        long minutes = Math.max(0, Duration.between(Instant.now(), p.expiresAt).toMinutes());
        String head = ChatColor.AQUA + "Pix de " + Money.format(p.amount)
                + " - expira em " + minutes + " min. ";
        TextComponent open = link("[Abrir checkout]", ChatColor.YELLOW,
                new ClickEvent(ClickEvent.Action.OPEN_URL, p.url), p.url);
        // With copy support, the parts are head, copy button, a space and checkout; without it,
        // just head and checkout.
        boolean sent = COPY == null
                ? send(player, new TextComponent(head), open)
                : send(player, new TextComponent(head),
                link("[Copiar Pix]", ChatColor.GREEN,
                        new ClickEvent(COPY, p.brCode), "Copia o código Pix copia e cola"),
                new TextComponent(" "), open);
        // The plain fallback keeps the amount, the expiry and the checkout URL but drops the Pix
        // code.
        if (!sent) player.sendMessage(head + ChatColor.YELLOW + p.url);
        player.sendMessage(ChatColor.GRAY + "Segure o mapa para ver o QR Code.");
    }

    private static TextComponent link(String text, ChatColor color, ClickEvent click, String hover) {
        TextComponent c = new TextComponent(text);
        // Converts between the Bukkit and Bungee color enums by constant name.
        c.setColor(net.md_5.bungee.api.ChatColor.valueOf(color.name()));
        c.setBold(true);
        c.setClickEvent(click);
        c.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(hover).create()));
        return c;
    }

    private static boolean send(Player player,BaseComponent... parts) {
        try {
            // LinkageError is caught too, so servers whose Player lacks spigot() or Bungee chat
            // classes fall back to plain text.
            player.spigot().sendMessage(parts);
            return true;
        } catch (LinkageError | RuntimeException e) {
            //Sem componentes: quem chama manda texto simples.
            return false;
        }
    }

    private static ClickEvent.Action copyAction() {
        try {
            return ClickEvent.Action.valueOf("COPY_TO_CLIPBOARD");
        } catch (IllegalArgumentException | LinkageError e) {
            return null;
        }
    }

    /** Toca o primeiro som que existe: nomes mudam entre versões do Minecraft. */
    static void sound(Player player, String... names) {
        for (String name : names) {
            try {
                // An unknown name makes valueOf throw IllegalArgumentException, and the loop tries
                // the next name; on a server without UI_TOAST_CHALLENGE_COMPLETE, for example,
                // ENTITY_PLAYER_LEVELUP is tried next.
                player.playSound(player.getLocation(), Sound.valueOf(name), 1f, 1f);
                return;
            } catch (IllegalArgumentException | LinkageError ignored) {
            } catch (RuntimeException e) {
                return; //O som existe, mas falhou ao tocar.
            }
        }
    }
}
