/*
 * Saves notable events to the database under a key and can also broadcast them to all players;
 * when the chronicle is disabled, it neither saves nor broadcasts.
 */
package at.solmerel.pylonwars.service;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.util.Colors;
import at.solmerel.pylonwars.util.Text;

public final class ChronicleService {
    private final PylonWarsPlugin plugin;
    public ChronicleService(PylonWarsPlugin plugin) { this.plugin = plugin; }
    public void record(String key, String message, boolean broadcast) {
        if (!plugin.getConfig().getBoolean("chronicle.enabled", true)) return;
        plugin.getDatabase().addChronicle(key, message);
        if (broadcast) Text.broadcast(Colors.DARK_PURPLE + "◆ " + Colors.WHITE + message);
    }
}
