// Stand-in for Bukkit's org.bukkit.inventory.PlayerInventory: 0-8 hotbar, 9-35 storage, 36-39 armor, 40 off hand.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {

    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    ItemStack getItemInOffHand();

    ItemStack getItem(EquipmentSlot slot);

    ItemStack[] getStorageContents();
}
