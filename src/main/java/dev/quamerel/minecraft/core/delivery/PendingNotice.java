package dev.quamerel.minecraft.core.delivery;

import dev.quamerel.minecraft.core.api.Pending;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat lines that say purchases are waiting: three at most, each also naming
 * the inventory space it needs when the player lacks it, and a single line after
 * that counting the rest.
 */
public final class PendingNotice {
    static final int MAX_LINES = 3;

    private PendingNotice() {
    }

    /**
     * An empty list gives no lines. With 5 pending you get 3 item lines plus "E mais 2 itens.".
     */
    public static List<String> lines(List<Pending> pending, int freeSlots) {
        final List<String> out = new ArrayList<>();
        for (int i = 0; i < Math.min(MAX_LINES, pending.size()); i++) {
            final Pending p = pending.get(i);
            String line = "§eVocê tem " + p.product() + " esperando.";
            // Each item is compared with freeSlots on its own; the space needs are not added up.
            if (p.requiredSlots() > freeSlots) {
                line += " Libere " + p.requiredSlots() + " espaços no inventário.";
            }
            out.add(line);
        }
        if (pending.size() > MAX_LINES) {
            out.add("§eE mais " + (pending.size() - MAX_LINES) + " itens.");
        }
        return out;
    }
}
