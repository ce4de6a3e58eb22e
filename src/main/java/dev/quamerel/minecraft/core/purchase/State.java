package dev.quamerel.minecraft.core.purchase;

/** Fases da transação do momento do QR até a entrega. */
public enum State {
    /**
     * Stored by name() and read with valueOf, so renaming a constant makes old files unreadable.
     */
    PENDING, PAID, DELIVERED, EXPIRED
}
