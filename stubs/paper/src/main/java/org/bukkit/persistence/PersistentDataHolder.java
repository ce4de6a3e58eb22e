// Stand-in for Bukkit's org.bukkit.persistence.PersistentDataHolder.
package org.bukkit.persistence;

public interface PersistentDataHolder {

    PersistentDataContainer getPersistentDataContainer();
}
