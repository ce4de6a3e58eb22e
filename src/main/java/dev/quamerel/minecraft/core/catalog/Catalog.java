package dev.quamerel.minecraft.core.catalog;

import dev.quamerel.minecraft.core.J8;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Store catalog: all products available for sale, indexed by SKU in insertion order.
 *
 * <p>The index is held in a volatile field: {@link #replace} publishes a freshly built map in one
 * write, {@link #find} reads without locking.</p>
 */
public final class Catalog {

    /**
     * Only ever reassigned to a fully built map, never mutated after publish, so a reader sees
     * either the old index or the new one whole.
     */
    private volatile Map<String, Product> bySku;

    public Catalog(List<Product> products) {
        this.bySku = index(products);
    }

    /** Replaces the product list with a newly built index. */
    public void replace(List<Product> products) {
        // The index is built before the single write, so readers keep the previous one until then.
        this.bySku = index(products);
    }

    private static Map<String, Product> index(List<Product> products) {
        Map<String, Product> map = new LinkedHashMap<>();
        // A duplicate SKU keeps its first position in iteration order, but the later product
        // replaces the value.
        products.forEach(p -> map.put(p.sku(), p));
        return map;
    }

    public Optional<Product> find(String sku) {
        return Optional.ofNullable(bySku.get(sku));
    }

    /** Copy of the product list at the moment of the call. */
    public List<Product> all() {
        // The list comes from one read of the volatile field, so it matches a single index even if
        // replace runs concurrently.
        return J8.copyOf(bySku.values());
    }

    public List<String> skus() {
        // A fresh ArrayList, so callers may modify it without touching the index.
        return new ArrayList<>(bySku.keySet());
    }
}
