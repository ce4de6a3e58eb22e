package dev.quamerel.minecraft.paper.hud;

import dev.quamerel.minecraft.core.Money;
import dev.quamerel.minecraft.core.catalog.Catalog;
import dev.quamerel.minecraft.core.catalog.Product;
import dev.quamerel.minecraft.core.platform.PurchaseView;
import dev.quamerel.minecraft.core.purchase.Purchase;
import dev.quamerel.minecraft.core.purchase.PurchaseStore;
import dev.quamerel.minecraft.core.purchase.State;
import dev.quamerel.minecraft.paper.PaperScheduler;
import dev.quamerel.minecraft.paper.map.QrMaps;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * A View do jogador na Paper: mensagens no chat, barra do Pix e o mapa com o
 * QR Code da cobrança.
 *
 * <p>Mudanças no jogador passam pelo scheduler da entidade; jogador offline só
 * perde a barra.</p>
 */
public final class PaperPurchaseView implements PurchaseView {

  private final Plugin plugin;
  private final Server server;
  private final PixHud hud;
  private final QrMaps maps;
  private final PurchaseStore store;

  public PaperPurchaseView(Plugin plugin, Server server, PixHud hud, QrMaps maps,
      PurchaseStore store) {
    this.plugin = plugin;
    this.server = server;
    this.hud = hud;
    this.maps = maps;
    this.store = store;
  }

  // ── cobrança ───────────────────────────────────────────────────────────

  public void created(Player player, Purchase p, Product product, List<Purchase> superseded) {
    // Toda mudança no jogador passa pelo scheduler da entidade.
    onPlayer(player, () -> createdNow(player, p, product, superseded));
  }

  /**
   * Superseded charges are cleared first, so their bar and map are gone before the new map is
   * handed over. The order after that is map, chat info, then bar.
   */
  private void createdNow(Player player, Purchase p, Product product, List<Purchase> superseded) {
    // Cobranças substituídas perdem a barra e o mapa.
    superseded.forEach(old -> {
      hud.hideBar(player, old.chargeId);
      maps.removeFrom(player, old.chargeId);
    });
    giveMap(player, p, product);
    sendPaymentInfo(player, p);
    hud.pixCreated(player, p);
  }

  public void reshown(Player player, Purchase p, Product product) {
    onPlayer(player, () -> {
      player.sendMessage(Component.text(
          "Você já tem um Pix aguardando pagamento:", NamedTextColor.YELLOW));
      maps.removeFrom(player, p.chargeId); // re-entrega limpa: um QR, nunca dois
      giveMap(player, p, product);
      sendPaymentInfo(player, p);
      hud.showBar(player, p);
    });
  }

  /**
   * Sent directly, without onPlayer. The shown caller, BuyCommand.answer, already runs on the
   * player's scheduler. No map or bar is involved.
   */
  public void free(Player player, Product product) {
    player.sendMessage(Component.text("Pedido confirmado! Entregando " + product.name() + ".", NamedTextColor.GREEN));
  }

  // ── pagamento ──────────────────────────────────────────────────────────

  /** Pode chegar fora da thread do jogador: o resto roda no scheduler dele. */
  @Override
  public void paid(Purchase p, Product product) {
    // getPlayer gives null for an offline player. hideBar is called before the null check, so it
    // receives null in that case.
    Player player = server.getPlayer(p.playerId);
    // A barra sai aqui mesmo, também com o jogador offline.
    hud.hideBar(player, p.chargeId);
    if (player == null) {
      return;
    }
    onPlayer(player, () -> {
      maps.removeFrom(player, p.chargeId);
      player.sendMessage(Component.text(
          "Pagamento confirmado! Entregando " + product.name() + ".", NamedTextColor.GREEN));
      hud.paid(player, p, product.name());
    });
  }

  @Override
  public void expired(Purchase p, boolean replacedByNewer) {
    Player player = server.getPlayer(p.playerId);
    if (player == null) {
      hud.hideBar(null, p.chargeId); // jogador offline: só remove a barra
      return;
    }
    onPlayer(player, () -> {
      maps.removeFrom(player, p.chargeId);
      if (replacedByNewer) {
        // Substituído por um Pix mais novo: só remove a barra, sem aviso.
        hud.hideBar(player, p.chargeId);
        return;
      }
      // The HUD is updated before the chat notice that tells the player how to generate a new Pix.
      hud.expired(player, p);
      player.sendMessage(Component.text(
          "Seu Pix expirou. Use /comprar " + p.sku + " para gerar outro.", NamedTextColor.RED));
    });
  }

  @Override
  public void paidWhileOffline(Purchase p) {
    // Only the bar is removed here. With nobody online there is no inventory to take the map from.
    hud.hideBar(null, p.chargeId);
  }

  /**
   * Cobrança paga pelo site: envia o link clicável de checkout; o item chega
   * quando o pagamento for confirmado.
   */
  public void payOnSite(Player player, Product product, String checkoutUrl) {
    // The same checkoutUrl is both the click target and the hover text, so the player sees where
    // the link leads.
    player.sendMessage(Component.text()
        .append(Component.text(product.name() + " - " + Money.format(product.price()) + ". ", NamedTextColor.AQUA))
        .append(Component.text("[Pagar no site]", NamedTextColor.YELLOW, TextDecoration.BOLD)
            .clickEvent(ClickEvent.openUrl(checkoutUrl))
            .hoverEvent(HoverEvent.showText(Component.text(checkoutUrl))))
        .build());
    player.sendMessage(Component.text(
        "Esta loja não está recebendo Pix no jogo agora. Pague pelo link; o item chega aqui assim que o pagamento for confirmado.",
        NamedTextColor.GRAY));
  }

  // ── catálogo (/comprar) ────────────────────────────────────────────────

  public void listProducts(Player player, Catalog catalog) {
    // An empty catalog gets a single notice and no header.
    if (catalog.all().isEmpty()) {
      player.sendMessage(Component.text("Nenhum produto à venda ainda.", NamedTextColor.GRAY));
      return;
    }
    player.sendMessage(Component.text("Produtos disponíveis:", NamedTextColor.GOLD));
    for (Product product : catalog.all()) {
      // The click runs "/comprar <sku>" as the player, so it goes through every BuyCommand check
      // again.
      player.sendMessage(Component.text(" " + product.name() + " - " + Money.format(product.price()) + " ",
              NamedTextColor.WHITE)
          .append(Component.text("[/comprar " + product.sku() + "]", NamedTextColor.GREEN)
              .clickEvent(ClickEvent.runCommand("/comprar " + product.sku()))));
    }
  }

  // ── ciclo de vida da View ──────────────────────────────────────────────

  public void showBars(Player player) {
    Instant now = Instant.now();
    // Charges still in PENDING but past expiresAt are skipped, so no bar appears for a Pix that
    // can no longer be paid.
    store.inState(State.PENDING).stream()
        .filter(p -> p.playerId.equals(player.getUniqueId()) && p.expiresAt.isAfter(now))
        .forEach(p -> hud.showBar(player, p));
  }

  public void tickSecond() {
    // Every pending charge goes to the HUD together with the player lookup; resolving players is
    // left to the HUD.
    hud.tick(store.inState(State.PENDING), server::getPlayer);
  }

  /** Entrega o mapa com o QR Code; uma falha vai só para o log. */
  public void giveMap(Player player, Purchase p, Product product) {
    // Any exception is caught, so a failed map does not stop the chat info and bar that follow it
    // in createdNow and reshown.
    try {
      hud.holdMap(player, maps.itemFor(player, p, product.name()));
    } catch (Exception e) {
      server.getLogger().log(Level.WARNING, "Falha ao gerar mapa QR: " + e.getMessage());
    }
  }

  // ── internos ───────────────────────────────────────────────────────────

  private void sendPaymentInfo(Player player, Purchase p) {
    // Truncated to whole minutes and never negative. For example, 4 min 59 s left shows "4 min",
    // and an already expired charge shows "0 min".
    long minutes = Math.max(0, Duration.between(Instant.now(), p.expiresAt).toMinutes());
    player.sendMessage(Component.text()
        .append(Component.text("Pix de " + Money.format(p.amount) + " - expira em " + minutes + " min. ",
            NamedTextColor.AQUA))
        // O código copia e cola vai para a área de transferência, não para o chat.
        .append(Component.text("[Copiar Pix]", NamedTextColor.GREEN, TextDecoration.BOLD)
            .clickEvent(ClickEvent.copyToClipboard(p.brCode))
            .hoverEvent(HoverEvent.showText(Component.text("Copia o código Pix copia e cola"))))
        .append(Component.text(" "))
        .append(Component.text("[Abrir checkout]", NamedTextColor.YELLOW, TextDecoration.BOLD)
            .clickEvent(ClickEvent.openUrl(p.url))
            .hoverEvent(HoverEvent.showText(Component.text(p.url))))
        .build());
    player.sendMessage(Component.text("Segure o mapa para ver o QR Code.", NamedTextColor.GRAY));
  }

  /** Agenda a tarefa no scheduler da entidade do jogador. */
  private void onPlayer(Player player, Runnable task) {
    // A delay of 0 runs the task on the player's next scheduler turn.
    PaperScheduler.onEntity(plugin, player, 0L, task);
  }

}
