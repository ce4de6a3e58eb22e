// Stands in for the BungeeCord proxy's console command sender.
package dev.quamerel.stubs.bungee;

import java.util.Collection;
import java.util.Collections;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

/** The console: holds every permission; what it is told is printed as {@code [console] text}. */
final class ConsoleSender implements CommandSender {

  private final Printer printer;

  ConsoleSender(Printer printer) {
    this.printer = printer;
  }

  @Override
  public String getName() {
    return "CONSOLE";
  }

  @Override
  public void sendMessage(String message) {
    // BungeeCord's console sender writes its messages to the proxy logger; this one prints them
    // straight to the printer, tagged console, never through the log handler.
    printer.message("console", TextComponent.fromLegacyText(message));
  }

  @Override
  public void sendMessages(String... messages) {
    for (String message : messages) {
      sendMessage(message);
    }
  }

  @Override
  public void sendMessage(BaseComponent... message) {
    printer.message("console", message);
  }

  @Override
  public void sendMessage(BaseComponent message) {
    printer.message("console", message);
  }

  @Override
  public Collection<String> getGroups() {
    return Collections.emptySet();
  }

  @Override
  public void addGroups(String... groups) {
    throw new UnsupportedOperationException("addGroups");
  }

  @Override
  public void removeGroups(String... groups) {
    throw new UnsupportedOperationException("removeGroups");
  }

  @Override
  public boolean hasPermission(String permission) {
    return true;
  }

  @Override
  public void setPermission(String permission, boolean value) {
    throw new UnsupportedOperationException("setPermission");
  }

  @Override
  public Collection<String> getPermissions() {
    return Collections.emptySet();
  }
}
