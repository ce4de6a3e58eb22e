// Stand-in for the server's player: inventory, open view, and what the client would show, printed as lines.
package dev.quamerel.minecraft.stubs.paper;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Raw slots as in the game: with the own view open, 0 craft result, 1-4 grid, 5-8 helmet to boots,
 * 9-35 storage, 36-44 hotbar, 45 off hand; with a chest of n slots, 0..n-1 the chest, then 27
 * storage and 9 hotbar slots.
 */
final class PlayerImpl implements Player, InventoryHolder {

    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final boolean op;
    private volatile boolean online = true;
    private final Inv.Player inventory = new Inv.Player(this);
    private final Inv.Crafting crafting = new Inv.Crafting(this);
    private final Location at;
    private final Meta.Data data = new Meta.Data();
    private final EntityScheduler scheduler;
    private final Map<BossBar, BossBar.Listener> bars = new ConcurrentHashMap<>();
    private ItemStack cursor;
    private View view;

    record View(Inventory getTopInventory) implements InventoryView {}

    private record Slot(Inventory inv, int index) {}

    PlayerImpl(StandInServer server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.id = StandInServer.uuidOf(name);
        this.op = op;
        this.at = server.world.spawn();
        this.scheduler = server.ticks.entity(() -> !online);
        this.view = new View(crafting);
    }

    private void show(String kind, String payload) {
        server.console.player(name, kind, payload);
    }

    // ---- identity

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    /** Gone: its tasks retire and its boss bars stop showing. */
    void quit() {
        online = false;
        bars.forEach((bar, listener) -> bar.removeListener(listener));
        bars.clear();
    }

    @Override
    public Location getLocation() {
        // Players never move in this stub, so this is always the spawn point.
        return at.clone();
    }

    @Override
    public World getWorld() {
        return server.world;
    }

    @Override
    public EntityScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    // ---- what the player sees and hears

    @Override
    public void sendMessage(String message) {
        show("chat", message);
    }

    @Override
    public void sendMessage(Component message) {
        show("chat", Console.text(message, true));
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent... components) {
                show("chat", Console.text(components));
            }
        };
    }

    @Override
    public void showTitle(Title title) {
        show("title", Console.text(title.title(), false) + " | " + Console.text(title.subtitle(), false));
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // The fade times are ignored and only the text is printed.
        show("title", (title == null ? "" : title) + " | " + (subtitle == null ? "" : subtitle));
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // The location is ignored, so every sound is reported as heard by the player wherever it
        // was played.
        show("sound", sound.name() + " " + volume + " " + pitch);
    }

    @Override
    public void playSound(net.kyori.adventure.sound.Sound sound) {
        show("sound", sound.name().asString() + " " + sound.volume() + " " + sound.pitch());
    }

    @Override
    public void showBossBar(BossBar bar) {
        if (bars.containsKey(bar)) return;
        String n = "#" + server.barId(bar) + " ";
        BossBar.Listener listener = new BossBar.Listener() {
            @Override
            public void bossBarNameChanged(BossBar b, Component old, Component now) {
                show("bossbar", n + "name=" + Console.text(now, false));
            }

            @Override
            public void bossBarProgressChanged(BossBar b, float old, float now) {
                show("bossbar", n + "progress=" + String.format(Locale.ROOT, "%.2f", now));
            }

            @Override
            public void bossBarColorChanged(BossBar b, BossBar.Color old, BossBar.Color now) {
                show("bossbar", n + "color=" + now);
            }

            @Override
            public void bossBarOverlayChanged(BossBar b, BossBar.Overlay old, BossBar.Overlay now) {
                show("bossbar", n + "overlay=" + now);
            }
        };
        bars.put(bar, listener);
        bar.addListener(listener);
        show("bossbar", n + "show progress=" + String.format(Locale.ROOT, "%.2f", bar.progress()) + " color="
                + bar.color() + " overlay=" + bar.overlay() + " name=" + Console.text(bar.name(), false));
    }

    @Override
    public void hideBossBar(BossBar bar) {
        BossBar.Listener listener = bars.remove(bar);
        if (listener == null) return;
        bar.removeListener(listener);
        show("bossbar", "#" + server.barId(bar) + " hide");
    }

    // ---- inventory

    @Override
    public Inv.Player getInventory() {
        return inventory;
    }

    @Override
    public ItemStack getItemOnCursor() {
        return Inv.orAir(cursor);
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.getType().isAir() ? null : item.clone();
    }

    @Override
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        view = new View(top);
        // No InventoryOpenEvent is fired here, so a listener cannot cancel the opening as it can
        // in the game.
        show("open", top.getType() + " " + top.getSize() + " " + ((Inv) top).title);
        return view;
    }

    @Override
    public void closeInventory() {
        if (view.getTopInventory() == crafting) return;
        // Closing fires no InventoryCloseEvent here, unlike the game.
        show("close", view.getTopInventory().getType().toString());
        view = new View(crafting);
    }

    private Slot slot(int raw) {
        Inventory top = view.getTopInventory();
        int n = top.getSize();
        if (top == crafting) {
            if (raw < 0 || raw > 45) return null;
            if (raw < 5) return new Slot(crafting, raw);
            if (raw < 9) return new Slot(inventory, 44 - raw);
            if (raw < 36) return new Slot(inventory, raw);
            return new Slot(inventory, raw < 45 ? raw - 36 : 40);
        }
        if (raw < 0 || raw >= n + 36) return null;
        if (raw < n) return new Slot(top, raw);
        return new Slot(inventory, raw < n + 27 ? raw - n + 9 : raw - n - 27);
    }

    /** Fires the click in the open view; unless cancelled, does what the click plainly does. */
    boolean click(int raw, ClickType type, int hotbar) {
        Slot s = slot(raw);
        if (s == null) return false;
        ItemStack current = s.inv.getItem(s.index);
        InventoryClickEvent e = new InventoryClickEvent(view, this, raw, current, type, hotbar);
        server.plugins.callEvent(e);
        if (e.isCancelled()) return true;
        ItemStack held = cursor;
        switch (type) {
            case LEFT, RIGHT -> {
                boolean same = held != null && current != null && held.isSimilar(current);
                if (type == ClickType.RIGHT && held == null && current != null) {
                    cursor = current.clone();
                    cursor.setAmount((current.getAmount() + 1) / 2);
                    current.setAmount(current.getAmount() - cursor.getAmount());
                    if (current.getAmount() == 0) s.inv.setItem(s.index, null);
                } else if (held != null && (same || type == ClickType.RIGHT && current == null)) {
                    // The stack limit is always 64 here, whereas the game uses the item's own
                    // maximum, which is 16 or 1 for some items.
                    int put = type == ClickType.RIGHT ? 1 : Math.min(held.getAmount(), 64 - current.getAmount());
                    if (current == null) {
                        s.inv.setItem(s.index, held);
                        s.inv.getItem(s.index).setAmount(put);
                    } else {
                        current.setAmount(current.getAmount() + put);
                    }
                    held.setAmount(held.getAmount() - put);
                    if (held.getAmount() == 0) cursor = null;
                } else {
                    s.inv.setItem(s.index, held);
                    cursor = current;
                }
            }
            case SHIFT_LEFT -> {
                // Shift-clicking with only the player's own view open moves nothing here, whereas
                // the game shifts items between hotbar and storage or onto armour slots.
                Inventory to = s.inv != inventory ? inventory : view.getTopInventory() == crafting ? null : view.getTopInventory();
                if (current == null || to == null) break;
                HashMap<Integer, ItemStack> left = to.addItem(current);
                s.inv.setItem(s.index, left.get(0));
            }
            case NUMBER_KEY -> {
                ItemStack hot = inventory.getItem(hotbar);
                inventory.setItem(hotbar, current);
                s.inv.setItem(s.index, hot);
            }
            // Other click kinds, such as drops and double clicks, only fire the event and change
            // no slot here.
            default -> { }
        }
        return true;
    }

    void sendTab(List<String> options) {
        show("tab", options.toString());
    }

    void printInventory() {
        show("inv", "cursor " + (cursor == null ? "empty" : cursor));
        if (view.getTopInventory() instanceof Inv top && top != crafting) {
            show("inv", "open " + top.type + " " + top.getSize() + " " + top.title);
            for (int i = 0; i < top.getSize(); i++) {
                if (top.getItem(i) != null) show("inv", "top " + i + " " + top.getItem(i));
            }
        }
        for (int i = 0; i < inventory.getSize(); i++) {
            if (inventory.getItem(i) != null) show("inv", "slot " + i + " " + inventory.getItem(i));
        }
    }

    /** Everything carried, emptied out of the inventory, the cursor and the grid. */
    List<ItemStack> takeAll() {
        List<ItemStack> all = new ArrayList<>();
        for (Inv inv : List.of(inventory, crafting)) {
            for (int i = 0; i < inv.getSize(); i++) {
                if (inv.getItem(i) != null) all.add(inv.getItem(i));
                inv.setItem(i, null);
            }
        }
        if (cursor != null) all.add(cursor);
        cursor = null;
        return all;
    }

    // ---- saved form: the inventory by slot and the cursor

    Map<String, Object> save() {
        Map<String, Object> slots = new LinkedHashMap<>();
        for (int i = 0; i < inventory.getSize(); i++) {
            if (inventory.getItem(i) != null) slots.put(String.valueOf(i), Meta.save(inventory.getItem(i)));
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", name);
        m.put("inventory", slots);
        if (cursor != null) m.put("cursor", Meta.save(cursor));
        return m;
    }

    @SuppressWarnings("unchecked")
    void load(Map<String, Object> m) {
        ((Map<String, Map<String, Object>>) m.getOrDefault("inventory", Map.of()))
                .forEach((slot, item) -> inventory.setItem(Integer.parseInt(slot), Meta.load(item)));
        if (m.get("cursor") != null) cursor = Meta.load((Map<String, Object>) m.get("cursor"));
    }
}
