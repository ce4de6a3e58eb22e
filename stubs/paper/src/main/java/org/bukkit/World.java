// Stand-in for Bukkit's org.bukkit.World.
package org.bukkit;

import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {

    Item dropItem(Location location, ItemStack item);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ);

    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function);
}
