// Stand-in for Paper's API (org.bukkit): only the members Pylon Wars calls.
package org.bukkit;

import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataHolder;

public interface Chunk extends PersistentDataHolder {
    int getX();
    int getZ();
    World getWorld();
    boolean isLoaded();
    boolean isEntitiesLoaded();
    Entity[] getEntities();
}
