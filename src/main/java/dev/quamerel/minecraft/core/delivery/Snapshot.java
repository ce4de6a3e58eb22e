/*
 * Carries three values about delivery taken together: whether the catalog loaded, its product
 * count and a list of purchases. Two snapshots are equal when all three match, with the lists
 * compared element by element.
 */
package dev.quamerel.minecraft.core.delivery;

import dev.quamerel.minecraft.core.purchase.Purchase;

import java.util.List;
import java.util.Objects;

/** The delivery state: whether the catalog loaded, how many products it has, and the pending purchases. */
public final class Snapshot {
    private final boolean catalogLoaded;
    private final int products;
    private final List<Purchase> pending;

    public Snapshot(boolean catalogLoaded, int products, List<Purchase> pending) {
        this.catalogLoaded = catalogLoaded;
        this.products = products;
        // The list reference is stored as passed, so later changes the caller makes to it show
        // through pending(), equals and hashCode.
        this.pending = pending;
    }

    public boolean catalogLoaded() {
        return catalogLoaded;
    }

    public int products() {
        return products;
    }

    public List<Purchase> pending() {
        return pending;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Snapshot)) {
            return false;
        }
        final Snapshot o = (Snapshot) other;
        // Objects.equals treats two null lists as equal and a null against a non-null list as
        // unequal.
        return catalogLoaded == o.catalogLoaded && products == o.products && Objects.equals(pending, o.pending);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields equals compares, so equal snapshots get equal hash codes.
        return Objects.hash(catalogLoaded, products, pending);
    }

    @Override
    public String toString() {
        return "Snapshot[catalogLoaded=" + catalogLoaded + ", products=" + products + ", pending=" + pending + "]";
    }
}
