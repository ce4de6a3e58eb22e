// Stand-in for Bukkit's org.bukkit.command.CommandMap.
package org.bukkit.command;

public interface CommandMap {

    Command getCommand(String name);
}
