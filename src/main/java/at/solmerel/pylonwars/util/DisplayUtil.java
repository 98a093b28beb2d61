/*
 * Helpers for the item displays that carry a scoreboard tag. One checks whether a chunk and its
 * entities are loaded without loading anything, one lists the tagged displays in a location's
 * chunk, and one trims a list of duplicates down to a single display.
 */
package at.solmerel.pylonwars.util;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;

/**
 * Finds the item displays that mark pylons and banners, without loading chunks.
 */
public final class DisplayUtil {
    private DisplayUtil() {}

    /**
     * True when the chunk at the location is loaded together with its entities.
     */
    public static boolean entitiesReady(Location location) {
        // A null location, or one without a world, is reported as not ready rather than failing.
        if (location == null) return false;
        World world = location.getWorld();
        if (world == null) return false;
        // Shifting right by 4 divides by 16 and rounds toward negative infinity. Block x = -1
        // therefore lands in chunk -1, not chunk 0.
        int chunkX = location.getBlockX() >> 4, chunkZ = location.getBlockZ() >> 4;
        // Checking isChunkLoaded first means getChunkAt is reached only for an already loaded
        // chunk.
        return world.isChunkLoaded(chunkX, chunkZ) && world.getChunkAt(chunkX, chunkZ).isEntitiesLoaded();
    }

    /**
     * Searches only the chunk that contains the location, so a matching display in a neighbouring
     * chunk is not found. The list is new on each call and may be empty.
     */
    public static List<ItemDisplay> findTagged(Location location, String tag) {
        List<ItemDisplay> result = new ArrayList<>();
        for (Entity entity : location.getChunk().getEntities()) {
            if (entity instanceof ItemDisplay display && display.getScoreboardTags().contains(tag)) result.add(display);
        }
        return result;
    }

    /**
     * Keeps the first display and removes the others from the world; null for an empty list.
     */
    public static ItemDisplay dedupe(List<ItemDisplay> displays) {
        if (displays.isEmpty()) return null;
        // Index 0 is skipped, so the first display survives and every later one is removed.
        for (int index = 1; index < displays.size(); index++) displays.get(index).remove();
        return displays.getFirst();
    }
}
