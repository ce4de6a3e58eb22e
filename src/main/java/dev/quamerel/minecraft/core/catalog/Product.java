package dev.quamerel.minecraft.core.catalog;

import dev.quamerel.minecraft.core.J8;

import java.util.List;
import java.util.Objects;

/**
 * A SKU sold in the store.
 *
 * <p>Fields: {@code sku} (unique identifier), {@code name} (display name), {@code price},
 * {@code commands} (run on delivery), {@code icon} (material shown for this SKU), {@code iconAmount}
 * (clamped to 1..64), {@code iconGlint} and {@code giftable} (whether this SKU can be gifted).</p>
 *
 * <p>A plain immutable class with getters and {@code equals}/{@code hashCode}/{@code toString};
 * the icon amount and glint take no part in equality.</p>
 */
public final class Product {
    private final String sku;
    private final String name;
    private final int price;

    private final List<String> commands;


    private final String icon;

    private final int iconAmount;

    private final boolean iconGlint;

    private final boolean giftable;
    /**
     * Defaults: icon amount 1 and no glint.
     */
    public Product(String sku, String name, int price, List<String> commands, String icon, boolean giftable) {
        this(sku, name, price, commands, icon, giftable, 1, false);
    }

    public Product(String sku, String name, int price, List<String> commands, String icon,
                boolean giftable, int iconAmount, boolean iconGlint) {
        // Clamp to 1..64: 0 or -5 becomes 1, 100 becomes 64.
        this.iconAmount = Math.max(1, Math.min(64, iconAmount));
        this.iconGlint = iconGlint;
        this.sku = sku;

        this.name = name;
        this.price = price;
        this.commands = J8.copyOf(commands);
        this.icon = icon;

        this.giftable = giftable;
    }


    public String sku() {
        return sku;
    }


    public String name() {
        return name;
    }


    public int price() {
        return price;
    }


    public List<String> commands() {
        return commands;
    }


    public String icon() {
        return icon;
    }


    public int iconAmount() {
        return iconAmount;
    }


    public boolean iconGlint() {
        return iconGlint;
    }

    /**
     * Copy of this product with a new {@link #price()}. Every other field is preserved verbatim.
     */
    public Product withPrice(int newPrice) {
        // The stored iconAmount is already within 1..64, so the clamp in the constructor leaves it
        // unchanged.
        return new Product(sku, name, newPrice, commands, icon, giftable, iconAmount, iconGlint);
    }

    public boolean giftable() {
        return giftable;
    }





    /**
     * Compares the same six fields that hashCode hashes; keep the two lists in step so equal
     * products hash alike.
     */
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Product)) return false;
        Product o = (Product) other;
        return Objects.equals(sku, o.sku)
                && Objects.equals(name, o.name)
                && price == o.price
                && Objects.equals(commands, o.commands)
                && Objects.equals(icon, o.icon)
                && giftable == o.giftable;
    }


    public int hashCode() {
        return Objects.hash(sku, name, price, commands, icon, giftable);
    }


    public String toString() {
        return "Product[sku=" + sku + ", name=" + name + ", price=" + price + ", commands=" + commands + ", icon=" + icon + ", giftable=" + giftable + "]";
    }

    /** Not giftable, default icon amount and no glint. */
    public Product(String sku, String name, int price, List<String> commands, String icon) {
        this(sku, name, price, commands, icon, false);
    }

    public Product(String sku, String name, int price, List<String> commands) {
        // No icon: icon is null, and null icons compare equal in equals.
        this(sku, name, price, commands, null);
    }

    /** Placeholder product: the sku doubles as the display name, with no commands and no icon. */
    public static Product fallback(String sku, int amount) {
        // The amount becomes the price; the product is not giftable, with icon amount 1 and no
        // glint.
        return new Product(sku, sku, amount, J8.list());
    }
}
