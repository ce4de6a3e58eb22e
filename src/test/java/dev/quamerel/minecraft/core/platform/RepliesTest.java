/*
 * Checks how console replies are read: errorIn returns the line that reads as an error, found by
 * red colour or known error text, without its colours; join keeps only visible text.
 */
package dev.quamerel.minecraft.core.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import org.junit.jupiter.api.Test;

class RepliesTest {

  @Test
  void redLinesAreErrorsInLegacyAndAnsi() {
    // Formatting codes ahead of the colour, as §l before §c, still count as red.
    assertEquals("Sem dinheiro", Replies.errorIn(List.of("§aok", "§l§cSem dinheiro")));
    // ANSI 91 is bright red; the leading spaces and escapes are stripped from the result.
    assertEquals("falhou", Replies.errorIn(List.of("  \u001b[0;91mfalhou\u001b[m")));
    // 24-bit colour 255;85;85 is the RGB of legacy §c, so it counts as red too.
    assertEquals("x", Replies.errorIn(List.of("\u001b[38;2;255;85;85mx")));
    // 38;2 with another colour is not red, even though it contains 91 inside it.
    assertNull(Replies.errorIn(List.of("\u001b[38;2;91;200;0mverde")));
    assertNull(Replies.errorIn(List.of("§aDeu 64 diamantes a Steve")));
  }

  @Test
  void knownErrorTextsAndEchoes() {
    assertEquals("Unknown item 'minecraft:xyz'", Replies.errorIn(List.of("Unknown item 'minecraft:xyz'")));
    assertEquals("O jogador não foi encontrado.", Replies.errorIn(List.of("O jogador não foi encontrado.")));
    // The game's '<--[HERE]' marker counts as an error, and the line is returned whole.
    assertEquals("give Steve dirt<--[HERE]", Replies.errorIn(List.of("give Steve dirt<--[HERE]")));
    // The console's echo of the command is skipped even when it carries an error word.
    assertNull(Replies.errorIn(List.of("CONSOLE issued server command: /error player not found")));
  }

  @Test
  void joinDropsColoursEchoesAndBlankLines() {
    // The blank line, the command echo and both kinds of colour code drop out; the lines left are
    // joined by a newline.
    assertEquals("um\ndois", Replies.join(List.of("§aum", "", "Steve issued server command: /x", "\u001b[31mdois\u001b[0m")));
    assertEquals("", Replies.join(List.of("  ", "§r")));
  }
}
