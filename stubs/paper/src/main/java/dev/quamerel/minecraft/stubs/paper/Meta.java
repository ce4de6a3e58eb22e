// Stand-in for the server's item meta (ItemMeta, MapMeta, FireworkMeta) and persistent data.
package dev.quamerel.minecraft.stubs.paper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Names and lore are kept as legacy text. */
public class Meta implements ItemMeta, Cloneable {

    String name;
    List<String> lore;
    Boolean glint;
    Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    Set<ItemFlag> flags = new LinkedHashSet<>();
    Data data = new Data();

    public static Meta forType(Material type) {
        // Bukkit gives types such as FIREWORK_ROCKET a FireworkMeta, but here only FILLED_MAP gets
        // its own meta class, and forType never returns a Firework.
        return type == Material.FILLED_MAP ? new Map_() : new Meta();
    }

    @Override
    public void setDisplayName(String name) {
        this.name = name;
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void displayName(Component name) {
        this.name = name == null ? null : Console.text(name, false);
    }

    @Override
    public void lore(List<? extends Component> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore.stream().map(c -> Console.text(c, false)).toList());
    }

    @Override
    public void setEnchantmentGlintOverride(Boolean override) {
        glint = override;
    }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // Bukkit's addEnchant refuses a level outside the enchantment's range unless
        // ignoreLevelRestriction is true, but this stub ignores that flag and stores any level.
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    @Override
    public void addItemFlags(ItemFlag... flags) {
        this.flags.addAll(List.of(flags));
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public boolean isEmpty() {
        return name == null && lore == null && glint == null && enchants.isEmpty() && flags.isEmpty()
                && data.values.isEmpty();
    }

    @Override
    public Meta clone() {
        try {
            Meta c = (Meta) super.clone();
            c.lore = lore == null ? null : new ArrayList<>(lore);
            c.enchants = new LinkedHashMap<>(enchants);
            c.flags = new LinkedHashSet<>(flags);
            c.data = new Data();
            c.data.values.putAll(data.values);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && o.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return ((name != null ? " name=\"" + name + "\"" : "") + (lore != null ? " lore=" + lore : "")
                + (glint != null ? " glint=" + glint : "") + (enchants.isEmpty() ? "" : " enchants=" + enchants)
                + (flags.isEmpty() ? "" : " flags=" + flags) + (data.values.isEmpty() ? "" : " data=" + data.values)).strip();
    }

    // ---- saved form of an item: type, amount, name, lore, glint, map, data (values "s:text" or "b:number")

    static Map<String, Object> save(ItemStack item) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", item.getType().name());
        m.put("amount", item.getAmount());
        if (!item.hasItemMeta()) return m;
        Meta meta = (Meta) item.getItemMeta();
        if (meta.name != null) m.put("name", meta.name);
        if (meta.lore != null) m.put("lore", meta.lore);
        if (meta.glint != null) m.put("glint", meta.glint);
        if (meta instanceof Map_ map && map.id != null) m.put("map", map.id);
        if (!meta.data.values.isEmpty()) {
            Map<String, String> d = new LinkedHashMap<>();
            meta.data.values.forEach((k, v) -> d.put(k.toString(), (v instanceof Byte ? "b:" : "s:") + v));
            m.put("data", d);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    static ItemStack load(Map<String, Object> m) {
        ItemStack item = new ItemStack(Material.valueOf((String) m.get("type")), ((Number) m.get("amount")).intValue());
        Meta meta = (Meta) item.getItemMeta();
        meta.name = (String) m.get("name");
        meta.lore = (List<String>) m.get("lore");
        meta.glint = (Boolean) m.get("glint");
        if (meta instanceof Map_ map && m.get("map") != null) map.id = ((Number) m.get("map")).intValue();
        Map<String, String> d = (Map<String, String>) m.getOrDefault("data", Map.of());
        d.forEach((k, v) -> meta.data.values.put(NamespacedKey.fromString(k),
                v.startsWith("b:") ? (Object) Byte.valueOf(v.substring(2)) : v.substring(2)));
        item.setItemMeta(meta);
        return item;
    }

    /** A persistent data container: values by key, typed by their Java class. */
    public static final class Data implements PersistentDataContainer {
        final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

        @Override
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            values.put(key, Objects.requireNonNull(value));
        }

        @Override
        public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
            Object v = values.get(key);
            // This stub keeps the value as given and returns null when its class does not match.
            // Bukkit's container stores the primitive form through the type's conversion and
            // throws IllegalArgumentException when the stored primitive type does not match.
            return type.getComplexType().isInstance(v) ? type.getComplexType().cast(v) : null;
        }

        @Override
        public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
            return type.getComplexType().isInstance(values.get(key));
        }
    }

    /** A filled map's meta: the map id. */
    static final class Map_ extends Meta implements MapMeta {
        Integer id;

        @Override
        public boolean hasMapView() {
            return id != null;
        }

        @Override
        public MapView getMapView() {
            return id == null ? null : Bukkit.getMap(id);
        }

        @Override
        public void setMapView(MapView map) {
            id = map == null ? null : map.getId();
        }

        @Override
        public boolean isEmpty() {
            return super.isEmpty() && id == null;
        }

        @Override
        public String toString() {
            return ((id != null ? "map=" + id + " " : "") + super.toString()).strip();
        }
    }

    /** A firework's meta: effects and power. */
    static final class Firework extends Meta implements FireworkMeta {
        List<FireworkEffect> effects = new ArrayList<>();
        int power;

        @Override
        public void addEffect(FireworkEffect effect) {
            effects.add(effect);
        }

        List<FireworkEffect> getEffects() {
            return List.copyOf(effects);
        }

        @Override
        public void setPower(int power) {
            this.power = power;
        }

        int getPower() {
            return power;
        }

        @Override
        public Firework clone() {
            Firework c = (Firework) super.clone();
            c.effects = new ArrayList<>(effects);
            return c;
        }

        @Override
        public String toString() {
            return (effects + " power " + power + " " + super.toString()).strip();
        }
    }
}
