// Stand-in for Bukkit's org.bukkit.entity.Entity, with Paper's entity scheduler.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataHolder;

public interface Entity extends PersistentDataHolder {

    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    EntityScheduler getScheduler();
}
