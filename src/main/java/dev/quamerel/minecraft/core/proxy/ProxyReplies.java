/*
 * Turns a command's captured lines into an Outcome. The output is joined and cut to 2000 chars;
 * when Replies finds an error, the failure keeps that output and adds the error's first line, cut
 * to 280 chars.
 */
package dev.quamerel.minecraft.core.proxy;

import dev.quamerel.minecraft.core.platform.CommandRunner;
import dev.quamerel.minecraft.core.platform.Replies;

import java.util.List;

/** Converte as linhas capturadas de um comando no resultado entregue ao chamador. */
public final class ProxyReplies {

  private static final int OUTPUT_MAX = 2000;

  private ProxyReplies() {}

  public static CommandRunner.Outcome read(List<String> lines) {
    String output = Replies.join(lines);
    if (output.length() > OUTPUT_MAX) {
      output = output.substring(0, OUTPUT_MAX);
    }
    String error = Replies.errorIn(lines);
    if (error == null) {
      return CommandRunner.Outcome.ok(output);
    }
    // The split with limit 2 keeps only the first line, so "Unknown\r\nmore" gives "Unknown".
    String first = error.trim().split("\\r?\\n", 2)[0];
    return CommandRunner.Outcome.failed(
        "O proxy respondeu: " + (first.length() > 280 ? first.substring(0, 280) : first), output);
  }
}
