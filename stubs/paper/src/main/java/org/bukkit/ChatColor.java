// Stand-in for Bukkit's org.bukkit.ChatColor (the codes the plug-in uses).
package org.bukkit;

public enum ChatColor {
    DARK_PURPLE('5'), GOLD('6'), GRAY('7'), GREEN('a'), AQUA('b'), RED('c'), LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f'),
    BOLD('l'), ITALIC('o');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
