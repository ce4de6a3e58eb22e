// Stand-in for Bukkit's org.bukkit.Server, with Paper's members.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.util.Collection;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandException;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    String getVersion();

    String getBukkitVersion();

    String getMinecraftVersion();

    String getMotd();

    Component motd();

    int getPort();

    Logger getLogger();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    Player getPlayerExact(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    GlobalRegionScheduler getGlobalRegionScheduler();

    AsyncScheduler getAsyncScheduler();

    boolean isGlobalTickThread();

    boolean isPrimaryThread();

    boolean dispatchCommand(CommandSender sender, String commandLine) throws CommandException;

    ConsoleCommandSender getConsoleSender();

    CommandMap getCommandMap();

    PluginCommand getPluginCommand(String name);

    CommandSender createCommandSender(Consumer<? super Component> feedback);

    MapView createMap(World world);

    MapView getMap(int id);

    Inventory createInventory(InventoryHolder owner, int size, String title);

    Inventory createInventory(InventoryHolder owner, int size, Component title);
}
