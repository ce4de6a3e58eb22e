/*
 * Plugs the shared ProxyQuamerel core into BungeeCord. The plugin is the ProxyHost the core calls
 * back for its folder, logger, versions, players, command runner and chat. It also feeds the core
 * the /comprar and /quamerel commands and player logins. All proxy work goes through getProxy(),
 * and the only state held is the core created in onEnable.
 */
package dev.quamerel.minecraft.bungee;

import dev.quamerel.minecraft.core.platform.CommandRunner;
import dev.quamerel.minecraft.core.platform.Players;
import dev.quamerel.minecraft.core.proxy.ProxyHost;
import dev.quamerel.minecraft.core.proxy.ProxyQuamerel;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.TabExecutor;
import net.md_5.bungee.event.EventHandler;

/** Harness do BungeeCord: liga o {@link ProxyQuamerel} aos comandos, eventos e jogadores do proxy. */
public final class BungeeQuamerel extends Plugin implements ProxyHost, Listener {

  /** Permissão dos jogadores que recebem os avisos de administração. */
  static final String ADMIN = "quamerel.admin";

  private ProxyQuamerel quamerel;

  @Override
  public void onEnable() {
    // The core is built and enabled before any command or listener is registered, so the handlers
    // below never see a core that has not been enabled.
    quamerel = new ProxyQuamerel(this);
    quamerel.enable();
    getProxy().getPluginManager().registerCommand(this, new Buy());
    getProxy().getPluginManager().registerCommand(this, new Admin());
    getProxy().getPluginManager().registerListener(this, this);
  }

  @Override
  public void onDisable() {
    // Null when onEnable never got as far as creating the core, and then there is nothing to
    // disable.
    if (quamerel != null) {
      quamerel.disable();
    }
  }

  @EventHandler
  public void onLogin(PostLoginEvent event) {
    // Fires after the proxy has accepted the login; the core gets the player's UUID and current
    // name.
    quamerel.playerJoined(event.getPlayer().getUniqueId(), event.getPlayer().getName());
  }

  @Override
  public Path dataFolder() {
    return getDataFolder().toPath();
  }

  @Override
  public Logger log() {
    return getLogger();
  }

  @Override
  public String platform() {
    return getProxy().getName();
  }

  @Override
  public String proxyVersion() {
    return getProxy().getVersion();
  }

  @Override
  public String pluginVersion() {
    return getDescription().getVersion();
  }

  @Override
  public Players players() {
    // A new wrapper on every call. It holds only the proxy reference, so no state is carried
    // between calls.
    return new BungeePlayers(getProxy());
  }

  @Override
  public CommandRunner commands() {
    return new BungeeCommands(getProxy());
  }

  @Override
  public void message(UUID player, String text) {
    players().message(player, text);
  }

  @Override
  public void actions(UUID player, String prefix, Action... actions) {
    ProxiedPlayer online = getProxy().getPlayer(player);
    // Buttons go only to an online player; an offline target is dropped silently.
    if (online == null) {
      return;
    }
    List<BaseComponent> parts = new ArrayList<>();
    for (BaseComponent c : TextComponent.fromLegacyText(prefix)) {
      parts.add(c);
    }
    // Builds one chat line: the prefix components, then each button, with one space between
    // buttons. With two actions the parts are prefix, button 1, " ", button 2.
    for (int i = 0; i < actions.length; i++) {
      if (i > 0) {
        parts.add(new TextComponent(" "));
      }
      TextComponent button = new TextComponent(actions[i].label);
      // The action's value is the clipboard text, URL or command line, depending on its kind.
      button.setClickEvent(new ClickEvent(click(actions[i].kind), actions[i].value));
      if (actions[i].hover != null) {
        button.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(actions[i].hover)));
      }
      parts.add(button);
    }
    online.sendMessage(parts.toArray(new BaseComponent[0]));
  }

  /**
   * COPY and URL map directly, and every other kind runs a command.
   */
  private static ClickEvent.Action click(Action.Kind kind) {
    switch (kind) {
      case COPY:
        return ClickEvent.Action.COPY_TO_CLIPBOARD;
      case URL:
        return ClickEvent.Action.OPEN_URL;
      default:
        return ClickEvent.Action.RUN_COMMAND;
    }
  }

  @Override
  public void broadcastAdmins(String message) {
    // Parsed once, and the same component array goes to the console and to every admin. The
    // console always gets it; players get it only with quamerel.admin.
    BaseComponent[] text = TextComponent.fromLegacyText(message);
    getProxy().getConsole().sendMessage(text);
    for (ProxiedPlayer p : getProxy().getPlayers()) {
      if (p.hasPermission(ADMIN)) {
        p.sendMessage(text);
      }
    }
  }

  /** {@code /comprar}: compra, presente e autocompletar. */
  private final class Buy extends Command implements TabExecutor {

    Buy() {
      super("comprar");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
      // The console and other non-player senders cannot buy, because a purchase needs a player's
      // UUID and name.
      if (!(sender instanceof ProxiedPlayer)) {
        sender.sendMessage(TextComponent.fromLegacyText("Somente jogadores."));
        return;
      }
      ProxiedPlayer player = (ProxiedPlayer) sender;
      quamerel.buy(player.getUniqueId(), player.getName(), args);
    }

    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
      return quamerel.complete(args);
    }
  }

  /** {@code /quamerel}: estado e conexão; conectar só pelo console. */
  private final class Admin extends Command {

    Admin() {
      super("quamerel");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
      // The first argument is true for any non-player sender, and the core decides from it what
      // the sender may do. Each reply line is converted from legacy text to components.
      quamerel.admin(
          !(sender instanceof ProxiedPlayer),
          args,
          line -> sender.sendMessage(TextComponent.fromLegacyText(line)));
    }
  }
}
