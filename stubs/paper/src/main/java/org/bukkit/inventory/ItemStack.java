// Stand-in for Bukkit's org.bukkit.inventory.ItemStack.
package org.bukkit.inventory;

import dev.quamerel.minecraft.stubs.paper.Meta;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {

    private Material type;
    private int amount;
    private Meta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** A copy of the meta; null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta != null ? meta.clone() : Meta.forType(type);
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    /**
     * Always true; Bukkit's returns false when the meta does not suit the material.
     */
    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : ((Meta) meta).clone();
        return true;
    }

    public boolean isSimilar(ItemStack o) {
        return o != null && o.type == type && Objects.equals(o.meta == null || o.meta.isEmpty() ? null : o.meta,
                meta == null || meta.isEmpty() ? null : meta);
    }

    @Override
    public ItemStack clone() {
        ItemStack c = new ItemStack(type, amount);
        c.meta = meta == null ? null : meta.clone();
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack i && i.amount == amount && isSimilar(i);
    }

    /**
     * Ignores meta, unlike Bukkit's hash.
     */
    @Override
    public int hashCode() {
        return type.hashCode() * 31 + amount;
    }

    @Override
    public String toString() {
        return type + " x" + amount + (hasItemMeta() ? " " + meta : "");
    }
}
