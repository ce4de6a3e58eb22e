// Stands in for a player connected to the BungeeCord proxy (its ProxiedPlayer).
package dev.quamerel.stubs.bungee;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * A console player: a name, its offline-mode UUID, no permissions; what it is sent is printed as
 * {@code [<nick>] text}. Only these members work; any other one throws
 * {@link UnsupportedOperationException}.
 */
final class StubPlayer implements InvocationHandler {

  private final String name;
  private final UUID uuid;
  private final Printer printer;
  volatile boolean connected = true;

  private StubPlayer(String name, Printer printer) {
    this.name = name;
    this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    this.printer = printer;
  }

  static ProxiedPlayer create(String name, Printer printer) {
    return (ProxiedPlayer) Proxy.newProxyInstance(StubPlayer.class.getClassLoader(),
        new Class<?>[] {ProxiedPlayer.class}, new StubPlayer(name, printer));
  }

  static StubPlayer of(ProxiedPlayer player) {
    return (StubPlayer) Proxy.getInvocationHandler(player);
  }

  @Override
  public Object invoke(Object self, Method method, Object[] args) {
    switch (method.getName()) {
      case "getName", "getDisplayName", "toString":
        return name;
      case "getUniqueId":
        return uuid;
      case "isConnected":
        return connected;
      case "hasPermission":
        // Always false here, whatever the permission; a real proxied player answers from the
        // permissions its groups get in the proxy config.
        return false;
      case "getPermissions", "getGroups":
        return Collections.emptySet();
      case "hashCode":
        return System.identityHashCode(self);
      case "equals":
        return self == args[0];
      // connected is not checked, so a player that has quit is still printed to, where a real
      // player's closed connection drops the message.
      case "sendMessage", "sendMessages":
        // The message is the last argument, after a ChatMessageType or sender UUID if any.
        Object message = args[args.length - 1];
        if (message instanceof String text) {
          printer.message(name, TextComponent.fromLegacyText(text));
        } else if (message instanceof String[] texts) {
          for (String text : texts) {
            printer.message(name, TextComponent.fromLegacyText(text));
          }
        } else if (message instanceof BaseComponent part) {
          printer.message(name, part);
        } else {
          printer.message(name, (BaseComponent[]) message);
        }
        return null;
      default:
        throw new UnsupportedOperationException(method.getName());
    }
  }
}
