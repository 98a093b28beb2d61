/*
 * award passes a request through several gates: a faction world, a faction with a main pylon, and
 * optionally the player's own territory. It trims the amount against the per-minute bucket, then
 * scales it by the shrine multiplier before handing it to PylonService.addXp.
 */
package at.solmerel.pylonwars.service;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.model.Faction;
import at.solmerel.pylonwars.model.Pylon;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

/** Awards civilization XP to a player's faction, capped per player per minute. */
public final class ProgressionService {
    private final PylonWarsPlugin plugin;
    private final FactionService factionService;
    private final PylonService pylonService;
    /**
     * One bucket per player UUID, replaced rather than mutated since Bucket is a record.
     */
    private final Map<UUID, Bucket> buckets = new HashMap<>();

    public ProgressionService(PylonWarsPlugin plugin, FactionService factionService, PylonService pylonService) {
        this.plugin = plugin; this.factionService = factionService; this.pylonService = pylonService;
    }

    public void award(Player player, int amount, String reason) {
        if (amount <= 0 || !plugin.getWorldService().isFactionWorld(player.getWorld())) return;
        Faction faction = factionService.getFaction(player);
        if (faction == null || pylonService.getMainPylon(faction.id()) == null) return;
        if (plugin.getConfig().getBoolean("progression.only-within-own-territory", false)) {
            Pylon territory = pylonService.getTerritoryAt(player.getLocation());
            if (territory == null || !territory.factionId().equalsIgnoreCase(faction.id())) return;
        }
        long minute = System.currentTimeMillis() / 60_000L;
        Bucket bucket = buckets.get(player.getUniqueId());
        // A new wall-clock minute starts a fresh zero bucket, so the cap resets at each minute
        // boundary rather than over a rolling window.
        if (bucket == null || bucket.minute() != minute) bucket = new Bucket(minute, 0);
        int cap = plugin.getConfig().getInt("progression.xp-per-minute-per-player-cap", 100);
        // With cap 100 and 90 already granted, an award of 25 allows 10. If the cap is lowered
        // below the amount already granted, the negative remainder clamps to 0.
        int allowed = Math.max(0, Math.min(amount, cap - bucket.xp()));
        if (allowed == 0) { buckets.put(player.getUniqueId(), bucket); return; }
        buckets.put(player.getUniqueId(), new Bucket(minute, bucket.xp() + allowed));
        double shrineBonus = plugin.getShrineService() == null ? 1.0 : plugin.getShrineService().xpMultiplier(faction.id());
        // The multiplier applies after the cap, so 10 allowed with one shrine at 15% becomes
        // round(11.5) = 12; the max keeps the result from dropping below allowed.
        int finalAmount = Math.max(allowed, (int) Math.round(allowed * shrineBonus));
        pylonService.addXp(faction.id(), finalAmount, reason);
    }

    private record Bucket(long minute, int xp) {}
}
