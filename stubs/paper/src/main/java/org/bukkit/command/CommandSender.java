// Stand-in for Bukkit's org.bukkit.command.CommandSender; an Adventure Audience, as on Paper.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {

    void sendMessage(String message);

    String getName();

    boolean isOp();
}
