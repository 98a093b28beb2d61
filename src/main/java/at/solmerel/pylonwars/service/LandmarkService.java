/*
 * Persists landmarks via the database and serves them from a lazily built immutable list that add
 * and remove discard.
 */
package at.solmerel.pylonwars.service;

import at.solmerel.pylonwars.PylonWarsPlugin;

import java.util.List;
import java.util.Locale;

import org.bukkit.Location;

public final class LandmarkService {
    private final PylonWarsPlugin plugin;
    private volatile List<DatabaseService.LandmarkData> cache;

    public LandmarkService(PylonWarsPlugin plugin) { this.plugin = plugin; }

    /**
     * Rejects IDs outside 2-32 letters, digits, underscore or hyphen, and world-less locations;
     * the ID is saved lower-cased.
     */
    public void add(String id, String displayName, Location loc) {
        if (id == null || !id.matches("[A-Za-z0-9_-]{2,32}") || loc.getWorld() == null)
            throw new IllegalArgumentException("Landmark ID must be 2-32 letters/numbers/_/-.");
        plugin.getDatabase().saveLandmark(id.toLowerCase(Locale.ROOT), displayName, loc);
        cache = null;
    }

    public void remove(String id) { plugin.getDatabase().deleteLandmark(id); cache = null; }
    public List<DatabaseService.LandmarkData> all() {
        // Reading the volatile field once keeps the null check and the return on the same list.
        List<DatabaseService.LandmarkData> current = cache;
        if (current == null) { current = List.copyOf(plugin.getDatabase().getLandmarks()); cache = current; }
        return current;
    }
}
