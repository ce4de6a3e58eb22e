/*
 * Bridges Bukkit API differences for titles, hands, air checks and maps. Each method calls the
 * current API directly and catches LinkageError, which the JVM throws when that method or constant
 * is missing at runtime. It then retries the older signature through reflection with old or make.
 * Both reflective helpers return null on any reflective failure, so a missing fallback surfaces as
 * null rather than as an exception.
 */
package dev.quamerel.minecraft.bukkit;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;

/**
 * Pontes entre versões do Bukkit: cada uma tenta a chamada atual e, onde ela não existe
 * ({@link LinkageError}), cai por reflexão na chamada antiga.
 */
final class Compat {

    /**
     * An empty parameter list, used for reflective lookups of no-argument methods.
     */
    private static final Class<?>[] NONE = new Class<?>[0];

    private Compat() {}

    /** Título e subtítulo na tela (1.11+; antes, a forma de dois argumentos; sem ela, nada). */
    static void title(Player player, String title, String subtitle) {
        try {
            // The three numbers are fade-in, stay and fade-out in ticks: half a second, 3.5
            // seconds and one second.
            player.sendTitle(title, subtitle, 10, 70, 20);
        } catch (LinkageError e) {
            old(Player.class, "sendTitle", player, new Class<?>[] {String.class, String.class}, title, subtitle);
        }
    }

    /** Item da mão principal (1.9+; antes, a única mão). */
    static ItemStack inHand(Player player) {
        try {
            return player.getInventory().getItemInMainHand();
        } catch (LinkageError e) {
            return (ItemStack) old(HumanEntity.class, "getItemInHand", player, NONE);
        }
    }

    /**
     * Sets the main-hand item, falling back to setItemInHand on HumanEntity when the main-hand
     * setter is missing.
     */
    static void setInHand(Player player, ItemStack item) {
        try {
            player.getInventory().setItemInMainHand(item);
        } catch (LinkageError e) {
            old(HumanEntity.class, "setItemInHand", player, new Class<?>[] {ItemStack.class}, item);
        }
    }

    /** Item da outra mão; null antes do 1.9, que não tem outra mão. */
    static ItemStack offHand(Player player) {
        try {
            return player.getInventory().getItemInOffHand();
        } catch (LinkageError e) {
            // Callers must treat null as "no off hand", which is different from an empty hand.
            return null;
        }
    }

    /** Vazio: null ou ar (1.14+ conhece as variantes de ar; antes, só AIR). */
    static boolean isAir(ItemStack item) {
        // Null slots count as empty.
        if (item == null) return true;
        try {
            return item.getType().isAir();
        } catch (LinkageError e) {
            // Older servers have only AIR as an air material, so a plain equality check covers
            // them.
            return item.getType() == Material.AIR;
        }
    }

    /** Mapa pelo id (id int no 1.13.1+; antes, short); null se não existe. */
    @SuppressWarnings("deprecation")
    static MapView getMap(int id) {
        try {
            return Bukkit.getMap(id);
        } catch (LinkageError e) {
            // The static method is invoked with a null target and with the id narrowed to short.
            return (MapView) old(Bukkit.class, "getMap", null, new Class<?>[] {short.class}, (short) id);
        }
    }

    /** Id do mapa (int no 1.13.1+; antes, short). */
    @SuppressWarnings("deprecation")
    static int mapId(MapView view) {
        try {
            return view.getId();
        } catch (LinkageError e) {
            // The old getId returns a short; it is read through Number and widened to int.
            return ((Number) old(MapView.class, "getId", view, NONE)).intValue();
        }
    }

    /**
     * Item que mostra o mapa: FILLED_MAP com o MapView na meta (1.14+); no 1.13, com o id na
     * meta; antes do 1.13, MAP com o id na durabilidade.
     */
    static ItemStack mapItem(MapView view) {
        try {
            ItemStack item = new ItemStack(Material.FILLED_MAP);
            MapMeta meta = (MapMeta) item.getItemMeta();
            meta.setMapView(view);
            item.setItemMeta(meta);
            return item;
        } catch (LinkageError e) {
            // Both fallbacks need the numeric id; which one applies depends on whether FILLED_MAP
            // exists as a material.
            int id = mapId(view);
            if (!flattened()) {
                // Before flattening, a map item stores its map id as durability, so a single MAP
                // with damage equal to the id is built reflectively.
                return (ItemStack) make(new Class<?>[] {Material.class, int.class, short.class},
                        Material.valueOf("MAP"), 1, (short) id);
            }
            ItemStack item = new ItemStack(Material.valueOf("FILLED_MAP"));
            ItemMeta meta = item.getItemMeta();
            // On flattened servers without setMapView, the id goes into the MapMeta through
            // setMapId.
            old(MapMeta.class, "setMapId", meta, new Class<?>[] {int.class}, id);
            item.setItemMeta(meta);
            return item;
        }
    }

    /** Id do mapa que o item mostra; -1 se não é um mapa com id. */
    static int mapIdOf(ItemStack item) {
        if (item == null) return -1;
        try {
            ItemMeta meta = item.getItemMeta();
            // An item without map meta, or with map meta that has no view, yields -1.
            if (!(meta instanceof MapMeta) || !((MapMeta) meta).hasMapView()) return -1;
            MapView view = ((MapMeta) meta).getMapView();
            return view == null ? -1 : mapId(view);
        } catch (LinkageError e) {
            if (!flattened()) {
                // Before flattening, only MAP items carry an id, read from their durability; any
                // other material gives -1.
                return "MAP".equals(item.getType().name())
                        ? ((Number) old(ItemStack.class, "getDurability", item, NONE)).intValue()
                        : -1;
            }
            ItemMeta meta = item.getItemMeta();
            if (!(meta instanceof MapMeta)
                    || !Boolean.TRUE.equals(old(MapMeta.class, "hasMapId", meta, NONE))) return -1;
            return ((Number) old(MapMeta.class, "getMapId", meta, NONE)).intValue();
        }
    }

    /** 1.13+: os materiais com nomes novos (FILLED_MAP). */
    private static boolean flattened() {
        // Material.valueOf throws IllegalArgumentException for an unknown constant, and that is
        // how a pre-flattening server is detected.
        try {
            Material.valueOf("FILLED_MAP");
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** A chamada antiga, por reflexão; null se ela também falhar. */
    private static Object old(Class<?> type, String name, Object target, Class<?>[] params, Object... args) {
        try {
            // getMethod needs the declared parameter types exactly, so primitives must be passed
            // as short.class or int.class, not as their wrappers.
            return type.getMethod(name, params).invoke(target, args);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static Object make(Class<?>[] params, Object... args) {
        try {
            return ItemStack.class.getConstructor(params).newInstance(args);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
