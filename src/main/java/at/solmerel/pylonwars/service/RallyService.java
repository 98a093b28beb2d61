/*
 * Lets a faction leader start a timed rally. start checks the feature flag, leadership and a
 * per-faction cooldown. It then stores the leader's current location with an expiry and notifies
 * the faction and the chronicle. getActiveTarget returns that location until the expiry passes.
 */
package at.solmerel.pylonwars.service;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.model.Faction;
import at.solmerel.pylonwars.util.Colors;
import at.solmerel.pylonwars.util.Text;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class RallyService {
    private final PylonWarsPlugin plugin;
    /**
     * Both maps are keyed by faction ID and hold epoch-millisecond deadlines. Entries are
     * overwritten on each new rally, and only expired rallies are removed.
     */
    private final Map<String, Long> cooldowns = new HashMap<>();
    private final Map<String, Rally> active = new HashMap<>();
    public RallyService(PylonWarsPlugin plugin) { this.plugin = plugin; }

    public boolean start(Player leader) {
        if (!plugin.getConfig().getBoolean("rally.enabled", true) || !plugin.getFactionService().isLeader(leader)) return false;
        Faction faction = plugin.getFactionService().getFaction(leader);
        if (faction == null) return false;
        long now = System.currentTimeMillis(), until = cooldowns.getOrDefault(faction.id(), 0L);
        // The remaining time rounds up to whole minutes, so 61 seconds left shows 2 min.
        if (until > now) { leader.sendMessage(Text.of(Colors.YELLOW + "Rally cooldown: " + ((until - now + 59_999L) / 60_000L) + " min")); return false; }
        int cooldownMinutes = plugin.getConfig().getInt("rally.cooldown-minutes", 60), durationMinutes = plugin.getConfig().getInt("rally.duration-minutes", 5);
        cooldowns.put(faction.id(), now + cooldownMinutes * 60_000L);
        // A new rally replaces any earlier one for the same faction.
        active.put(faction.id(), new Rally(leader.getLocation().clone(), now + durationMinutes * 60_000L, leader.getName()));
        plugin.getPylonService().broadcastFaction(faction.id(), Colors.GOLD + "⚑ " + leader.getName() + " calls for a rally! Use your compass and gather within " + durationMinutes + " minutes.");
        plugin.getChronicleService().record("rally", faction.displayName() + " rallied around " + leader.getName() + ".", false);
        return true;
    }

    public Location getActiveTarget(String factionId) {
        Rally rally = active.get(factionId);
        // Missing or expired rallies are removed here lazily and yield null; the returned copy
        // keeps callers from editing the stored location.
        if (rally == null || rally.until < System.currentTimeMillis()) { active.remove(factionId); return null; }
        return rally.location.clone();
    }
    private record Rally(Location location, long until, String leaderName) {}
}
