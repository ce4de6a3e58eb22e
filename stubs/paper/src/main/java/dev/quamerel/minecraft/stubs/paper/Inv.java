// Stand-in for the server's inventories: chests, the player's inventory and their 2x2 crafting grid.
package dev.quamerel.minecraft.stubs.paper;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Slots hold copies of what is set; {@code getItem} hands out the stack in the slot. */
class Inv implements Inventory {

    /**
     * Bukkit's addItem uses each item's own maximum stack size, such as 16 for ender pearls or 1
     * for tools, but this stub fills every slot up to 64 whatever the item.
     */
    private static final int MAX_STACK = 64;

    final InventoryType type;
    final ItemStack[] items;
    final InventoryHolder holder;
    final String title;
    /** Slots {@code addItem} fills, from 0. */
    private final int fillable;

    Inv(InventoryType type, int size, InventoryHolder holder, String title, int fillable) {
        this.type = type;
        this.items = new ItemStack[size];
        this.holder = holder;
        this.title = title;
        this.fillable = fillable;
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int index) {
        ItemStack it = items[index];
        return it == null || it.getType().isAir() || it.getAmount() <= 0 ? null : it;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int a = 0; a < add.length; a++) {
            int rest = add[a].getAmount();
            for (int pass = 0; pass < 2 && rest > 0; pass++) {
                for (int i = 0; i < fillable && rest > 0; i++) {
                    ItemStack in = getItem(i);
                    if (pass == 0 && in != null && in.isSimilar(add[a]) || pass == 1 && in == null) {
                        int put = Math.min(rest, MAX_STACK - (in == null ? 0 : in.getAmount()));
                        if (in == null) {
                            setItem(i, add[a]);
                            items[i].setAmount(put);
                        } else {
                            in.setAmount(in.getAmount() + put);
                        }
                        rest -= put;
                    }
                }
            }
            if (rest > 0) {
                ItemStack l = add[a].clone();
                l.setAmount(rest);
                left.put(a, l);
            }
        }
        return left;
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[items.length];
        for (int i = 0; i < out.length; i++) out[i] = getItem(i);
        return out;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    static ItemStack orAir(ItemStack it) {
        return it == null ? new ItemStack(Material.AIR) : it;
    }

    /** 0-8 hotbar (0 in the main hand), 9-35 storage, 36-39 boots to helmet, 40 off hand. */
    static final class Player extends Inv implements PlayerInventory {
        Player(InventoryHolder holder) {
            super(InventoryType.PLAYER, 41, holder, "Inventory", 36);
        }

        @Override
        public ItemStack getItemInMainHand() {
            // Bukkit returns the item in the player's selected hotbar slot, but this stub always
            // uses slot 0.
            return orAir(getItem(0));
        }

        @Override
        public void setItemInMainHand(ItemStack item) {
            setItem(0, item);
        }

        @Override
        public ItemStack getItemInOffHand() {
            return orAir(getItem(40));
        }

        @Override
        public ItemStack getItem(EquipmentSlot slot) {
            // Bukkit also answers for HEAD, CHEST, LEGS and FEET, but here every slot other than
            // HAND gives the off-hand item.
            return slot == EquipmentSlot.HAND ? getItemInMainHand() : getItemInOffHand();
        }

        @Override
        public ItemStack[] getStorageContents() {
            return Arrays.copyOf(getContents(), 36);
        }
    }

    /** Slot 0 the result, 1-4 the grid. */
    static final class Crafting extends Inv implements CraftingInventory {
        Crafting(InventoryHolder holder) {
            super(InventoryType.CRAFTING, 5, holder, "Crafting", 0);
        }

        @Override
        public ItemStack[] getMatrix() {
            return Arrays.copyOfRange(getContents(), 1, 5);
        }

        @Override
        public void setResult(ItemStack result) {
            setItem(0, result);
        }
    }
}
