package dev.quamerel.minecraft.paper.commands;

import dev.quamerel.minecraft.core.Money;
import dev.quamerel.minecraft.core.catalog.Catalog;
import dev.quamerel.minecraft.core.catalog.Product;
import dev.quamerel.minecraft.core.connect.EngineHolder;
import dev.quamerel.minecraft.core.delivery.BuyResult;
import dev.quamerel.minecraft.core.delivery.DeliveryEngine;
import dev.quamerel.minecraft.paper.PaperScheduler;
import dev.quamerel.minecraft.paper.hud.PaperPurchaseView;
import dev.quamerel.minecraft.paper.menu.ShopMenu;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * {@code /comprar} — a porta de entrada da compra: sem argumentos, abre o menu do
 * catálogo (fallback: chat); com um {@code sku}, inicia o pagamento e passa o
 * resultado para a {@link PaperPurchaseView}.
 *
 * <p>O SKU é resolvido no catálogo em memória antes da chamada a
 * {@link DeliveryEngine#buy}; a resposta volta do future para o scheduler do
 * jogador.</p>
 */
public final class BuyCommand implements TabExecutor {

  /** Recusa enquanto o plugin não está conectado, no player. */
  public static final String NOT_CONFIGURED = "A loja deste servidor ainda não foi configurada.";

  /** Subcomando de presente: {@code /comprar presentear <nick> [pacote]}. */
  static final String GIFT = "presentear";
  static final String GIFT_USAGE = "/comprar presentear <nick> [pacote]";

  /**
   * Anchored, so the whole nick must be 1–16 characters from letters, digits, "_" and ".".
   */
  private static final Pattern NICK = Pattern.compile("^[A-Za-z0-9_.]{1,16}$");

  private final EngineHolder holder;
  private final Catalog catalog;
  private final PaperPurchaseView view;
  private final ShopMenu menu;
  private final Plugin plugin;

  public BuyCommand(Plugin plugin, EngineHolder holder, Catalog catalog, PaperPurchaseView view,
      ShopMenu menu) {
    this.plugin = plugin;
    this.holder = holder;
    this.catalog = catalog;
    this.view = view;
    this.menu = menu;
  }

  /** Menu de compra primeiro; sem menu, a listagem em chat. */
  private void showProducts(Player player) {
    if (!menu.open(player, catalog, null)) {
      view.listProducts(player, catalog);
    }
  }

  @Override
  public boolean onCommand(@NotNull CommandSender sender, Command command, @NotNull String label,
      String @NotNull [] args) {
    if (!(sender instanceof Player player)) {
      sender.sendMessage("Somente jogadores.");
      return true;
    }
    DeliveryEngine engine = holder.engine().orElse(null);
    if (engine == null) {
      player.sendMessage(NOT_CONFIGURED);
      return true;
    }
    // /comprar (sem SKU) → menu de compra a partir do catálogo em memória.
    String giftTo = null; // não-null = presente para outro jogador
    String sku;
    // The gift word is matched ignoring case and checked before SKU lookup, so a SKU spelled
    // "presentear" cannot be bought directly.
    if (args.length >= 1 && GIFT.equalsIgnoreCase(args[0])) {
      // /comprar presentear <nick> [pacote]
      if (args.length < 2 || args.length > 3) {
        player.sendMessage(Component.text("Use " + GIFT_USAGE, NamedTextColor.YELLOW));
        return true;
      }
      giftTo = args[1];
      if (!NICK.matcher(giftTo).matches()) {
        player.sendMessage(Component.text("Nick inválido.", NamedTextColor.RED));
        return true;
      }
      // The self-gift check ignores case, like the nick rule.
      if (giftTo.equalsIgnoreCase(player.getName())) {
        player.sendMessage(Component.text("Você não pode presentear a si mesmo.", NamedTextColor.RED));
        return true;
      }
      if (args.length == 2) {
        if (!menu.open(player, catalog, giftTo)) {
          player.sendMessage(Component.text("Nenhum pacote pode ser presenteado agora.", NamedTextColor.YELLOW));
        }
        return true;
      }
      sku = args[2];
    } else {
      // Zero or several arguments show the product list instead of an error.
      if (args.length != 1) {
        showProducts(player);
        return true;
      }
      sku = args[0];
    }
    // Unknown SKUs stop here before any charge is requested. UnknownProduct in answer() still
    // covers a catalog that changes before the engine replies.
    if (catalog.find(sku).isEmpty()) {
      // SKU desconhecido: mostra os produtos de novo.
      showProducts(player);
      return true;
    }

    UUID id = player.getUniqueId();
    // Produto resolvido do catálogo em memória, antes da resposta do servidor.
    Product product = catalog.find(sku).orElseThrow();
    // An open Pix is a pending charge of this player whose expiresAt is still ahead. In that case
    // the "Gerando" notice is skipped.
    boolean hasOpenPix = engine.snapshot().pending().stream()
        .anyMatch(p -> p.playerId.equals(id) && p.expiresAt.isAfter(Instant.now()));
    if (!hasOpenPix) {
      // Feedback imediato enquanto a cobrança é gerada.
      player.sendMessage(Component.text("Gerando Pix de " + Money.format(product.price()) + "...", NamedTextColor.GRAY));
    }

    // Effectively final copy of giftTo, which the lambda below needs because giftTo is reassigned
    // above.
    String to = giftTo;
    engine.buy(id, player.getName(), sku, giftTo).thenAccept(result -> {
      // Mesmo num presente, o resultado (mapa, Pix) vai para quem comprou.
      Player found = Bukkit.getPlayer(id);
      if (found != null) {
        PaperScheduler.onEntity(plugin, found, 0L, () -> answer(found, result, to, product));
      }
    });
    return true;
  }

  private void answer(Player online, BuyResult result, String to, Product product) {
    // The gift line appears only for results that start or settle a purchase. AlreadyPending and
    // Failed answer without it.
    if (to != null && (result instanceof BuyResult.Created
        || result instanceof BuyResult.Free
        || result instanceof BuyResult.PayOnSite)) {
      online.sendMessage(Component.text(
          "Presente para " + to + ": " + product.name(), NamedTextColor.LIGHT_PURPLE));
    }
    switch (result) {
      case BuyResult.Created c -> view.created(online, c.purchase(), c.product(), c.superseded());
      case BuyResult.AlreadyPending a -> view.reshown(online, a.purchase(), a.product());
      case BuyResult.Free f -> view.free(online, f.product());
      case BuyResult.PayOnSite s -> view.payOnSite(online, s.product(), s.checkoutUrl());
      case BuyResult.UnknownProduct u -> showProducts(online);
      case BuyResult.Failed f -> online.sendMessage(Component.text(f.message(), NamedTextColor.RED));
      // Any other result type is ignored silently.
      default -> { }
    }
  }

  @Override
  public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
      @NotNull String alias, String @NotNull [] args) {
    if (args.length == 1) {
      List<String> options = new ArrayList<>(catalog.skus());
      options.add(GIFT);
      // Options are matched against the lowercased input, so a SKU containing uppercase letters
      // never matches.
      return options.stream().filter(o -> o.startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
    }
    if (GIFT.equalsIgnoreCase(args[0]) && args.length == 2) {
      return Bukkit.getOnlinePlayers().stream().map(Player::getName)
          .filter(n -> !n.equals(sender.getName())
              && n.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT)))
          .toList();
    }
    if (GIFT.equalsIgnoreCase(args[0]) && args.length == 3) {
      // Third argument: only giftable SKUs, with no prefix filtering.
      return catalog.all().stream().filter(Product::giftable).map(Product::sku).toList();
    }
    return List.of();
  }
}
