package dev.quamerel.minecraft.core.platform;

import dev.quamerel.minecraft.core.J8;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Reads the console's reply lines to a command to tell whether it failed: a line
 * that begins red, or one that starts with or contains a known error text.
 */
public final class Replies {
    /**
     * Removes legacy § codes, including the §x hex prefix, and ANSI SGR escapes.
     */
    private static final Pattern COLOR = Pattern.compile("(?i)§[0-9a-fk-orx]|\u001b\\[[0-9;]*m");

    /** A line that begins red, in legacy codes (§c, §4) or ANSI escapes. */
    private static final Pattern RED_START = Pattern.compile(
            "^(?:(?:§[lnmok])*§[c4]|(?:\u001b\\[[0-9;]*m)*\u001b\\[(?:(?![0-9;]*38;2;)(?:[0-9]+;)*(?:31|91)(?:;[0-9]+)*|(?:[0-9]+;)*38;2;(?:255;85;85|170;0;0)(?:;[0-9]+)*)m)",
            Pattern.CASE_INSENSITIVE);

    private Replies() {
    }

    /** A line free of color codes and of surrounding whitespace. */
    public static String plain(String line) {
        // A null line becomes "", which callers skip as empty.
        return line == null ? "" : J8.strip(COLOR.matcher(line).replaceAll(""));
    }

    /** The line that says the command failed, or {@code null} if none does. */
    public static String errorIn(List<String> raw) {
        // Lines are checked in order and the first matching one is returned.
        for (final String r : raw) {
            if (r == null) {
                continue;
            }
            final String line = plain(r);
            // Skips the console's echo of the command itself, whose text could otherwise match an
            // error fragment.
            if (line.isEmpty() || line.contains(" issued server command: ")) {
                continue;
            }
            // Tested on the raw line because plain() has already removed the colors. Stripping
            // first keeps leading spaces from hiding the code, e.g. "§l§cX" or ANSI
            // 38;2;255;85;85.
            if (RED_START.matcher(J8.strip(r)).find()) {
                return line;
            }
            // Lowercased in Locale.ROOT, so every entry in STARTS and HAS must be lowercase.
            final String low = line.toLowerCase(Locale.ROOT);
            for (final String s : STARTS) {
                if (low.startsWith(s)) {
                    return line;
                }
            }
            for (final String s : HAS) {
                if (low.contains(s)) {
                    return line;
                }
            }
        }
        return null;
    }

    /** The reply's non-empty lines without colors, skipping command echoes, joined by newlines. */
    public static String join(List<String> raw) {
        final StringBuilder sb = new StringBuilder();
        for (final String r : raw) {
            final String line = plain(r);
            if (line.isEmpty() || line.contains(" issued server command: ")) {
                continue;
            }
            // Adds a newline only between lines, so a reply with nothing left gives "".
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(line);
        }
        return sb.toString();
    }

    // Prefixes that mark a line as an error.
    private static final List<String> STARTS = J8.list(
            "error", "erro:", "erro ", "[error]", "usage:", "uso:",
            // vanilla messages
            "unknown or incomplete command", "unknown item '", "no entity was found",
            "no player was found", "incorrect argument for command");

    // Fragments that mark a line as an error anywhere in it.
    private static final List<String> HAS = J8.list(
            // player not found
            "player not found", "user not found", "could not be found",
            "unknown player", "no player was found",
            "jogador não encontrado", "jogador nao encontrado", "não foi encontrado", "nao foi encontrado",
            // syntax
            "unknown or incomplete command",
            // permission
            "você não tem permissão", "you do not have permission", "you don't have permission",
            "i'm sorry, but you do not have permission",
            // unknown item or player
            "there is no such item", "that player cannot be found",
            // the catch-all
            "an unknown error occurred while attempting to perform this command",
            // the console's marker of where a command failed to parse
            "<--[here]");
}
