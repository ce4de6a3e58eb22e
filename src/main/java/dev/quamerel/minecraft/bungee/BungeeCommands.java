/*
 * Runs queued command lines on the BungeeCord proxy through a console-like sender that writes its
 * output into a ReplyCollector, and finds which plugin owns a command. run dispatches through the
 * plugin manager and returns an Outcome made of the replies seen so far and a future over the
 * replies once settled, both parsed by ProxyReplies.read. replier works only from the label: it
 * matches registered command entries, then plugins by class loader. Each run gets its own
 * collector and sender, so calls share nothing.
 */
package dev.quamerel.minecraft.bungee;

import dev.quamerel.minecraft.core.platform.CommandRunner;
import dev.quamerel.minecraft.core.platform.ReplyCollector;
import dev.quamerel.minecraft.core.proxy.ProxyReplies;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;

/**
 * Roda os comandos da fila no proxy com um remetente de console que guarda as respostas: lidas na
 * hora e de novo quando elas param de chegar.
 */
final class BungeeCommands implements CommandRunner {

  private final ProxyServer proxy;

  BungeeCommands(ProxyServer proxy) {
    this.proxy = proxy;
  }

  @Override
  public Outcome run(String command) {
    // A fresh collector per call keeps the output of earlier or concurrent commands apart.
    ReplyCollector replies = new ReplyCollector();
    // false means no command matched the label.
    if (!proxy.getPluginManager().dispatchCommand(new Capturing(replies), command)) {
      return Outcome.failed("O proxy não reconheceu o comando: " + command, null);
    }
    // The first value reads only what was added before dispatch returned; the second reads the
    // same collector again after replies.settled() completes, so output from commands that answer
    // asynchronously is included.
    return Outcome.later(
        ProxyReplies.read(replies.now()), replies.settled().thenApply(ProxyReplies::read));
  }

  @Override
  public String replier(String command) {
    // Only the first word counts, lower-cased: "  LP user x" gives "lp". A blank line gives "",
    // which matches no key. Keys are compared as they are, so a key holding upper-case letters
    // never matches.
    String label = command.trim().split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
    for (Map.Entry<String, Command> e : proxy.getPluginManager().getCommands()) {
      if (!e.getKey().equals(label)) {
        continue;
      }
      // A plugin's command classes come from that plugin's class loader; the proxy's own don't.
      for (Plugin p : proxy.getPluginManager().getPlugins()) {
        if (p.getClass().getClassLoader() == e.getValue().getClass().getClassLoader()) {
          return p.getDescription().getName();
        }
      }
    }
    // Reached when no entry has this label, or when the matching command's class loader belongs to
    // no plugin.
    return null;
  }

  /** Console que escreve as respostas no coletor. */
  private static final class Capturing implements CommandSender {

    private final ReplyCollector replies;

    Capturing(ReplyCollector replies) {
      this.replies = replies;
    }

    @Override
    public String getName() {
      // The name a command sees when it prints or checks its sender.
      return "CONSOLE";
    }

    @Override
    public void sendMessage(String message) {
      replies.add(message);
    }

    @Override
    public void sendMessages(String... messages) {
      for (String m : messages) {
        replies.add(m);
      }
    }

    @Override
    public void sendMessage(BaseComponent... message) {
      // Components are flattened to legacy text with § codes, so the collector always holds
      // strings, whatever form the command sent.
      replies.add(BaseComponent.toLegacyText(message));
    }

    @Override
    public void sendMessage(BaseComponent message) {
      replies.add(message.toLegacyText());
    }

    @Override
    public Collection<String> getGroups() {
      // No groups and no stored permissions. The setters below drop their input, since
      // hasPermission grants everything anyway.
      return Collections.emptySet();
    }

    @Override
    public void addGroups(String... groups) {
    }

    @Override
    public void removeGroups(String... groups) {
    }

    // Runs as the console, which may run anything.
    @Override
    public boolean hasPermission(String permission) {
      return true;
    }

    @Override
    public void setPermission(String permission, boolean value) {
    }

    @Override
    public Collection<String> getPermissions() {
      return Collections.emptySet();
    }
  }
}
