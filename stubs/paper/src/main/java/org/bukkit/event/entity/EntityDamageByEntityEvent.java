// Stand-in for Bukkit's org.bukkit.event.entity.EntityDamageByEntityEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityDamageByEntityEvent extends Event implements Cancellable {

    private boolean cancelled;

    private final Entity damager;
    /**
     * The damaged entity and the damage have no getters here, whereas Bukkit offers getEntity and
     * getDamage.
     */
    private final Entity damagee;
    private final double damage;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, double damage) {
        this.damager = damager;
        this.damagee = damagee;
        this.damage = damage;
    }

    public Entity getDamager() {
        return damager;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
