/*
 * Holds one pylon's stored state: its owner, type and block position, its level and XP, its
 * unspent upgrade points, the level of each upgrade, the ascended flag, and the time its
 * protection ends.
 */
package at.solmerel.pylonwars.model;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * Immutable pylon row; services replace it with an updated copy after every change.
 */
public record Pylon(long id, String factionId, PylonType type, String worldName, int x, int y, int z,
                    int level, int xp, int upgradePoints, int detectionLevel, int auraLevel, int wardLevel,
                    boolean ascended, long protectedUntil) {

    /**
     * The block location in the loaded world of that name, or null while that world is not loaded.
     */
    public Location location() {
        World world = Bukkit.getWorld(worldName);
        // Uses the whole block coordinates, so the location is the block's corner, not its centre.
        return world == null ? null : new Location(world, x, y, z);
    }
}
