/*
 * Checks the pending-delivery notice: one line per item, a free-slots hint only when a slot count
 * is above zero, and after three items a closing line counting the rest.
 */
package dev.quamerel.minecraft.core.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.quamerel.minecraft.core.api.Pending;
import java.util.List;
import org.junit.jupiter.api.Test;

class PendingNoticeTest {

  @Test
  void threeLinesThenTheCountOfTheRest() {
    List<Pending> pending = List.of(new Pending("VIP", 0), new Pending("Kit", 3), new Pending("Espada", 1),
        new Pending("A", 0), new Pending("B", 0));
    assertEquals(List.of(
        "§eVocê tem VIP esperando.",
        "§eVocê tem Kit esperando. Libere 3 espaços no inventário.",
        "§eVocê tem Espada esperando.",
        "§eE mais 2 itens."), PendingNotice.lines(pending, 2));
    // An empty list gives no lines at all, not even the closing count.
    assertEquals(List.of(), PendingNotice.lines(List.of(), 0));
  }
}
