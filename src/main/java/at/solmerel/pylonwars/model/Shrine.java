/*
 * Holds one shrine's stored position and ownership, with the end of its active period and of its
 * cooldown as long values.
 */
package at.solmerel.pylonwars.model;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * Immutable shrine row; activeFactionId is null while no faction holds the shrine.
 */
public record Shrine(String id, String worldName, int x, int y, int z, String activeFactionId, long activeUntil, long cooldownUntil) {

    /**
     * The block location in the loaded world of that name, or null while that world is not loaded.
     */
    public Location location() {
        World world = Bukkit.getWorld(worldName);
        // Uses the whole block coordinates, so the location is the block's corner, not its centre.
        return world == null ? null : new Location(world, x, y, z);
    }
}
