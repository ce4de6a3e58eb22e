// Stand-in for the game's own commands as Paper wraps them: give and say, answering like the game.
package dev.quamerel.minecraft.stubs.paper;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** {@code give <nick> <item> [amount]} and {@code say <text>}; errors are red, as in the game. */
final class VanillaCommandWrapper extends Command {

    private static final String INCOMPLETE = "Unknown or incomplete command, see below for error";

    private final StandInServer server;

    VanillaCommandWrapper(StandInServer server, String name) {
        super(name);
        this.server = server;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (getName().equals("give")) give(sender, args);
        else say(sender, args);
        return true;
    }

    private static void error(CommandSender sender, String message) {
        sender.sendMessage(Component.text(message, NamedTextColor.RED));
    }

    private void give(CommandSender sender, String[] args) {
        if (args.length < 2) {
            error(sender, INCOMPLETE);
            return;
        }
        // Only an exact online name is looked up, so a selector such as @p finds no player here,
        // whereas the game's own give command resolves selectors.
        Player target = server.getPlayerExact(args[0]);
        if (target == null) {
            error(sender, "No player was found");
            return;
        }
        String id = args[1].startsWith("minecraft:") ? args[1].substring(10) : args[1];
        Material type = null;
        if (id.matches("[a-z0-9_]+")) {
            try {
                type = Material.valueOf(id.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                type = null;
            }
        }
        if (type == null || type.isAir()) {
            error(sender, "Unknown item 'minecraft:" + id + "'");
            return;
        }
        int amount = 1;
        if (args.length > 2) {
            try {
                amount = Integer.parseInt(args[2]);
            } catch (NumberFormatException e) {
                error(sender, "Invalid integer '" + args[2] + "'");
                return;
            }
            if (amount < 1) {
                error(sender, "Integer must not be less than 1, found " + amount);
                return;
            }
        }
        for (ItemStack left : target.getInventory().addItem(new ItemStack(type, amount)).values()) {
            target.getWorld().dropItem(target.getLocation(), left);
        }
        sender.sendMessage(Component.text("Gave " + amount + " [" + displayName(type) + "] to " + target.getName()));
    }

    private void say(CommandSender sender, String[] args) {
        if (args.length == 0) {
            error(sender, INCOMPLETE);
            return;
        }
        String who = sender instanceof ConsoleCommandSender ? "Server" : sender.getName();
        String message = "[" + who + "] " + String.join(" ", args);
        for (PlayerImpl p : server.online()) p.sendMessage(message);
        server.console.info(message);
    }

    /** GOLD_INGOT gives "Gold Ingot". */
    private static String displayName(Material type) {
        StringBuilder sb = new StringBuilder();
        for (String word : type.name().toLowerCase(Locale.ROOT).split("_")) {
            sb.append(sb.length() == 0 ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }
}
