/*
 * Implements /comprar for players. With no arguments or extra arguments it shows the catalog, and
 * with a SKU it starts a purchase. With the gift subcommand it validates the recipient nick, then
 * either buys or opens a gift-only menu. The purchase runs through the engine's future, and
 * LegacyView renders the result once the buyer has been looked up again. ShopMenu clicks come back
 * here as player commands, so menu and typed purchases pass the same checks.
 */
package dev.quamerel.minecraft.bukkit;

import dev.quamerel.minecraft.core.Money;
import dev.quamerel.minecraft.core.catalog.Catalog;
import dev.quamerel.minecraft.core.catalog.Product;
import dev.quamerel.minecraft.core.connect.EngineHolder;
import dev.quamerel.minecraft.core.delivery.BuyResult;
import dev.quamerel.minecraft.core.delivery.DeliveryEngine;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * {@code /comprar}: sem argumentos, abre o menu do catálogo (fallback: chat); com um {@code sku},
 * inicia o pagamento e passa o resultado para a {@link LegacyView}.
 */
final class BuyCommand implements TabExecutor {

    /** Recusa enquanto o plugin não está conectado, no player. */
    static final String NOT_CONFIGURED = "A loja deste servidor ainda não foi configurada.";

    /** Subcomando de presente: {@code /comprar presentear <nick> [pacote]}. */
    static final String GIFT = "presentear";
    /**
     * Shown when the gift subcommand has too few or too many arguments.
     */
    static final String GIFT_USAGE = "/comprar presentear <nick> [pacote]";

    /**
     * A nick must be 1 to 16 letters, digits, underscores or dots; anything else is refused before
     * the engine is called.
     */
    private static final Pattern NICK = Pattern.compile("^[A-Za-z0-9_.]{1,16}$");

    private final EngineHolder holder;
    private final Catalog catalog;
    private final LegacyView view;
    private final ShopMenu menu;

    BuyCommand(EngineHolder holder, Catalog catalog, LegacyView view, ShopMenu menu) {
        this.holder = holder;
        this.catalog = catalog;
        this.view = view;
        this.menu = menu;
    }

    /** Menu de compra primeiro; sem menu, a listagem em chat. */
    private void showProducts(Player player) {
        // open returns false only when there is no product to show, and only then is the chat
        // listing used.
        if (!menu.open(player, catalog, null)) {
            view.listProducts(player, catalog);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A purchase needs a player UUID and name, so any other sender is refused.
        if (!(sender instanceof Player)) {
            sender.sendMessage("Somente jogadores.");
            return true;
        }
        Player player = (Player) sender;
        DeliveryEngine engine = holder.engine().orElse(null);
        // With no engine yet, the player sees NOT_CONFIGURED instead of a catalog.
        if (engine == null) {
            player.sendMessage(NOT_CONFIGURED);
            return true;
        }
        String giftTo = null; // não-null = presente para outro jogador
        String sku;
        // The gift keyword is matched case-insensitively and only as the first word; any other
        // first word is treated as a SKU.
        if (args.length >= 1 && GIFT.equalsIgnoreCase(args[0])) {
            // /comprar presentear <nick> [pacote]
            if (args.length < 2 || args.length > 3) {
                player.sendMessage(ChatColor.YELLOW + "Use " + GIFT_USAGE);
                return true;
            }
            giftTo = args[1];
            if (!NICK.matcher(giftTo).matches()) {
                player.sendMessage(ChatColor.RED + "Nick inválido.");
                return true;
            }
            if (giftTo.equalsIgnoreCase(player.getName())) {
                player.sendMessage(ChatColor.RED + "Você não pode presentear a si mesmo.");
                return true;
            }
            // With only a nick, the menu opens in gift mode. Its clicks re-enter this method with
            // the SKU appended as the third argument.
            if (args.length == 2) {
                if (!menu.open(player, catalog, giftTo)) {
                    player.sendMessage(ChatColor.YELLOW + "Nenhum pacote pode ser presenteado agora.");
                }
                return true;
            }
            sku = args[2];
        } else {
            // With no plain argument, or with two or more, the products are shown instead of
            // buying.
            if (args.length != 1) {
                showProducts(player);
                return true;
            }
            sku = args[0];
        }
        // Checking the SKU here lets a typo show the catalog at once, without calling the engine.
        if (!catalog.find(sku).isPresent()) {
            // SKU desconhecido: mostra os produtos de novo.
            showProducts(player);
            return true;
        }

        UUID id = player.getUniqueId();
        Product product = catalog.find(sku).get();
        // The generating message is skipped when the player already has a pending charge whose
        // expiry is still in the future.
        boolean hasOpenPix = engine.snapshot().pending().stream()
                .anyMatch(p -> p.playerId.equals(id) && p.expiresAt.isAfter(Instant.now()));
        if (!hasOpenPix) {
            // Feedback imediato enquanto a cobrança é gerada.
            player.sendMessage(ChatColor.GRAY + "Gerando Pix de " + Money.format(product.price()) + "...");
        }

        // giftTo is reassigned above and so cannot be captured by the lambda; this copy can.
        String to = giftTo;
        // O future completa na thread principal; mesmo num presente, o resultado vai para quem comprou.
        engine.buy(id, player.getName(), sku, giftTo).thenAccept(result -> {
            // The buyer is looked up again by UUID, so a player who left before the future
            // completed gets no reply.
            Player found = Bukkit.getPlayer(id);
            if (found != null) answer(found, result, to, product);
        });
        return true;
    }

    private void answer(Player online, BuyResult result, String to, Product product) {
        // The gift header precedes only the results where the purchase went ahead: created, free
        // or pay on site.
        if (to != null && (result instanceof BuyResult.Created
                || result instanceof BuyResult.Free
                || result instanceof BuyResult.PayOnSite)) {
            online.sendMessage(ChatColor.LIGHT_PURPLE + "Presente para " + to + ": " + product.name());
        }
        if (result instanceof BuyResult.Created) {
            BuyResult.Created c = (BuyResult.Created) result;
            view.created(online, c.purchase(), c.product(), c.superseded());
        } else if (result instanceof BuyResult.AlreadyPending) {
            BuyResult.AlreadyPending a = (BuyResult.AlreadyPending) result;
            view.reshown(online, a.purchase(), a.product());
        } else if (result instanceof BuyResult.Free) {
            view.free(online, ((BuyResult.Free) result).product());
        } else if (result instanceof BuyResult.PayOnSite) {
            BuyResult.PayOnSite s = (BuyResult.PayOnSite) result;
            view.payOnSite(online, s.product(), s.checkoutUrl());
        } else if (result instanceof BuyResult.UnknownProduct) {
            // An unknown product reported by the engine leads back to the product list, like the
            // local check does.
            showProducts(online);
        } else if (result instanceof BuyResult.Failed) {
            online.sendMessage(ChatColor.RED + ((BuyResult.Failed) result).message());
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The first argument completes SKUs and the gift keyword by prefix of the lower-cased
        // typed text.
        if (args.length == 1) {
            List<String> options = new ArrayList<>(catalog.skus());
            options.add(GIFT);
            String typed = args[0].toLowerCase(Locale.ROOT);
            return options.stream().filter(o -> o.startsWith(typed)).collect(Collectors.toList());
        }
        // The second gift argument suggests online players other than the sender, by
        // case-insensitive prefix.
        if (GIFT.equalsIgnoreCase(args[0]) && args.length == 2) {
            String typed = args[1].toLowerCase(Locale.ROOT);
            return Bukkit.getOnlinePlayers().stream().map(Player::getName)
                    .filter(n -> !n.equals(sender.getName()) && n.toLowerCase(Locale.ROOT).startsWith(typed))
                    .collect(Collectors.toList());
        }
        if (GIFT.equalsIgnoreCase(args[0]) && args.length == 3) {
            // The third gift argument lists every giftable SKU, without filtering by what was
            // typed.
            return catalog.all().stream().filter(Product::giftable).map(Product::sku)
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }
}
