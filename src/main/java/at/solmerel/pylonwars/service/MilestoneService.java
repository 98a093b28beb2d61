/*
 * Announces one-time server milestones. discover asks the database to claim a key for a player,
 * and only when that claim succeeds does it broadcast a message built from describeDiscoverer and
 * coordinateSuffix. It then records the message in the chronicle when that service exists and
 * plays a toast sound to everyone online.
 */
package at.solmerel.pylonwars.service;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.model.Faction;
import at.solmerel.pylonwars.util.Colors;
import at.solmerel.pylonwars.util.Text;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

public final class MilestoneService {
    private final PylonWarsPlugin plugin;
    public MilestoneService(PylonWarsPlugin plugin) { this.plugin = plugin; }

    public boolean discover(Player player, String key, String achievement) {
        // A disabled feature or a refused claim returns false before any message, chronicle entry
        // or sound.
        if (!plugin.getConfig().getBoolean("milestones.enabled", true) || !plugin.getDatabase().claimMilestone(key, player.getUniqueId())) return false;
        String message = describeDiscoverer(player) + " " + achievement + coordinateSuffix(player.getLocation());
        Text.broadcast(Colors.LIGHT_PURPLE + "◆ SERVER MILESTONE — " + Colors.WHITE + message);
        if (plugin.getChronicleService() != null) plugin.getChronicleService().record("milestone:" + key, message, false);
        // Each online player hears the sound at their own location, at volume 0.75 and pitch 1.25.
        for (Player online : Bukkit.getOnlinePlayers()) online.playSound(online.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.75f, 1.25f);
        return true;
    }

    public String describeDiscoverer(Player player) {
        Faction faction = plugin.getFactionService().getFaction(player);
        boolean showPlayer = plugin.getConfig().getBoolean("discoveries.announce-player-name", true),
                showFaction = plugin.getConfig().getBoolean("discoveries.announce-faction", true);
        // With the name hidden and a faction shown, only the faction name appears. Otherwise the
        // result is the player name or "Someone", plus " [Faction]" when shown, so both flags off
        // gives "Someone".
        if (!showPlayer && showFaction && faction != null) return faction.displayName();
        String who = showPlayer ? player.getName() : "Someone";
        if (showFaction && faction != null) who += " [" + faction.displayName() + "]";
        return who;
    }

    public String coordinateSuffix(Location location) {
        // Empty unless coordinates are enabled and the location has a world; otherwise it is built
        // from block coordinates, e.g. " at world 10, 64, -3".
        return location == null || location.getWorld() == null || !plugin.getConfig().getBoolean("discoveries.announce-coordinates", false)
                ? "" : " at " + location.getWorld().getName() + " " + location.getBlockX() + ", " + location.getBlockY() + ", " + location.getBlockZ();
    }
}
