// Stand-in for Bukkit's org.bukkit.command.PluginCommand: a plugin.yml command.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command implements PluginIdentifiableCommand {

    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;
    private String usage;

    protected PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
        this.usage = "/" + name;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public PluginCommand setUsage(String usage) {
        this.usage = usage;
        return this;
    }

    @Override
    public Plugin getPlugin() {
        return owner;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled()) {
            throw new CommandException("Cannot execute command '" + label + "' in plugin "
                    + owner.getName() + " - plugin is disabled.");
        }
        boolean ok;
        try {
            // With no executor set, this gives false and sends the usage lines, whereas Bukkit
            // falls back to the owning plugin as the executor; Bukkit also checks the sender's
            // permission before running, which this stub never does.
            ok = executor != null && executor.onCommand(sender, this, label, args);
        } catch (Throwable e) {
            throw new CommandException("Unhandled exception executing command '" + label + "' in plugin "
                    + owner.getName(), e);
        }
        if (!ok && !usage.isEmpty()) {
            for (String line : usage.replace("<command>", label).split("\n")) sender.sendMessage(line);
        }
        return ok;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> out = null;
        try {
            if (completer != null) out = completer.onTabComplete(sender, this, alias, args);
        } catch (Throwable e) {
            throw new CommandException("Unhandled exception during tab completion for command '/" + alias
                    + "' in plugin " + owner.getName(), e);
        }
        return out == null ? super.tabComplete(sender, alias, args) : out;
    }
}
