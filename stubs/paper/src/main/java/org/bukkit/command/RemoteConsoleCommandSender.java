// Stand-in for Bukkit's org.bukkit.command.RemoteConsoleCommandSender (RCON).
package org.bukkit.command;

public interface RemoteConsoleCommandSender extends CommandSender {
}
