// Stand-in for Paper's API (org.bukkit.inventory.meta): only the members Pylon Wars calls.
package org.bukkit.inventory.meta;

import org.bukkit.Location;

public interface CompassMeta extends ItemMeta {
    void setLodestone(Location lodestone);
    void setLodestoneTracked(boolean tracked);
}
