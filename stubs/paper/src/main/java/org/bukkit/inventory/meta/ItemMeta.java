// Stand-in for Bukkit's org.bukkit.inventory.meta.ItemMeta, with Paper's component names.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends PersistentDataHolder {

    void setDisplayName(String name);

    void setLore(List<String> lore);

    void displayName(Component name);

    void lore(List<? extends Component> lore);

    void setEnchantmentGlintOverride(Boolean override);

    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    void addItemFlags(ItemFlag... flags);
}
