// Stand-in for the server's world: dropped items, particles and fireworks, shown to the players nearby.
package dev.quamerel.minecraft.stubs.paper;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataContainer;

/** Everyone stands at spawn; players within 32 blocks see what happens, a firework hurts within 5. */
final class Overworld implements World {

    private final StandInServer server;
    private final List<Rocket> rockets = new CopyOnWriteArrayList<>();

    Overworld(StandInServer server) {
        this.server = server;
    }

    Location spawn() {
        return new Location(this, 0.5, 64, 0.5);
    }

    private void shown(Location at, double within, String kind, String payload) {
        for (PlayerImpl p : server.online()) {
            if (p.getLocation().distance(at) <= within) server.console.player(p.getName(), kind, payload);
        }
    }

    @Override
    public Item dropItem(Location location, ItemStack item) {
        // This only prints the drop; the item never enters the world, unlike the game's dropItem,
        // which spawns the entity.
        shown(location, 32, "drop", item.toString());
        return loose(location, item);
    }

    /** An item entity not yet in the world, for a drop that a listener may cancel. */
    Item loose(Location location, ItemStack item) {
        return new Dropped(location, item.clone());
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz) {
        // The offsets dx, dy and dz are ignored here, whereas the game scatters the particles by
        // them.
        shown(location, 32, "particle", particle + " x" + count);
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        // This stub can spawn only fireworks, while the game's World.spawn accepts any spawnable
        // entity class.
        if (!type.isAssignableFrom(Rocket.class)) throw new IllegalArgumentException("Cannot spawn " + type.getName());
        Rocket r = new Rocket(location);
        function.accept(type.cast(r));
        rockets.add(r);
        shown(location, 32, "firework", "launch " + r.meta);
        return type.cast(r);
    }

    void tick() {
        for (Rocket r : rockets) r.tick();
    }

    private abstract class Thing implements Entity {
        private final UUID id = UUID.randomUUID();
        final Location at;
        private final Meta.Data data = new Meta.Data();
        volatile boolean removed;
        private final EntityScheduler scheduler = server.ticks.entity(() -> removed);

        Thing(Location at) {
            this.at = at.clone();
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public Location getLocation() {
            return at.clone();
        }

        @Override
        public World getWorld() {
            return Overworld.this;
        }

        @Override
        public EntityScheduler getScheduler() {
            return scheduler;
        }

        @Override
        public PersistentDataContainer getPersistentDataContainer() {
            return data;
        }
    }

    private final class Dropped extends Thing implements Item {
        private final ItemStack item;

        Dropped(Location at, ItemStack item) {
            super(at);
            this.item = item;
        }

        @Override
        public ItemStack getItemStack() {
            return item;
        }
    }

    /** Explodes when detonated, or when its flight time is over. */
    private final class Rocket extends Thing implements Firework {
        Meta.Firework meta = new Meta.Firework();
        private int age;
        private volatile boolean detonate;

        Rocket(Location at) {
            super(at);
        }

        @Override
        public FireworkMeta getFireworkMeta() {
            return meta.clone();
        }

        @Override
        public void setFireworkMeta(FireworkMeta meta) {
            this.meta = ((Meta.Firework) meta).clone();
        }

        @Override
        public void detonate() {
            detonate = true;
        }

        void tick() {
            // The flight always lasts 10 times (power plus 1) plus 6 ticks, so a power 0 rocket
            // explodes on its 16th tick, whereas the game adds a random part to a firework's
            // lifetime.
            if (!detonate && ++age < 10 * (1 + meta.getPower()) + 6) return;
            removed = true;
            rockets.remove(this);
            shown(at, 32, "firework", "explode");
            if (meta.getEffects().isEmpty()) return;
            for (PlayerImpl p : server.online()) {
                if (p.getLocation().distance(at) > 5) continue;
                // Damage is a fixed 5.0 within 5 blocks and is only reported, never taken from
                // health, whereas in the game it varies with distance and the number of effects.
                EntityDamageByEntityEvent e = new EntityDamageByEntityEvent(this, p, 5.0);
                server.plugins.callEvent(e);
                server.console.player(p.getName(), "damage", "5.0 by firework" + (e.isCancelled() ? " cancelled" : ""));
            }
        }
    }
}
