// Stands in for the BungeeCord proxy's own alert command.
package dev.quamerel.stubs.bungee;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Command;

/**
 * {@code alert <text>}: tells every player (and the console log) the text, and answers the sender
 * how many players got it. Players hold no permissions here, so only the console and plug-ins run it.
 */
final class AlertCommand extends Command {

  private final ProxyServer proxy;

  AlertCommand(ProxyServer proxy) {
    super("alert", "proxy.alert");
    this.proxy = proxy;
  }

  @Override
  public void execute(CommandSender sender, String[] args) {
    if (args.length == 0) {
      sender.sendMessage(TextComponent.fromLegacyText("§cUsage: alert <text>"));
      return;
    }
    proxy.broadcast(TextComponent.fromLegacyText("§6[Alert] §f" + String.join(" ", args)));
    // BungeeCord's own alert command only broadcasts; this one also tells the sender how many
    // players were online.
    sender.sendMessage(TextComponent.fromLegacyText(
        "§7Alert sent to " + proxy.getOnlineCount() + " player(s)."));
  }
}
