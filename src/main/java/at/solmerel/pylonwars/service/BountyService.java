/*
 * Handles a kill between players of different factions in a faction world. It records kill and
 * death stats, pays the victim's bounty to the killer's faction as Civilization XP, and raises the
 * killer's streak and bounty. The database holds streaks, bounty amounts and stats. An in-memory
 * map of killer and victim pairs stops the same pair from earning rewards again within a cooldown.
 * Stats are written before the bounties-enabled check, so they are counted even with bounties off.
 */
package at.solmerel.pylonwars.service;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.model.Faction;
import at.solmerel.pylonwars.util.Colors;
import at.solmerel.pylonwars.util.Text;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

public final class BountyService {
    private final PylonWarsPlugin plugin;
    /**
     * Maps "killerUUID:victimUUID" to the time in ms of that pair's last rewarded kill; it lives
     * only in memory.
     */
    private final Map<String, Long> recentRewardedKills = new HashMap<>();

    public BountyService(PylonWarsPlugin plugin) { this.plugin = plugin; }

    public void handleDeath(Player victim, Player killer) {
        // Ignores deaths outside faction worlds, deaths with no killing player, and self-kills.
        if (!plugin.getWorldService().isFactionWorld(victim.getWorld()) || killer == null || killer.equals(victim)) return;
        Faction victimFaction = plugin.getFactionService().getFaction(victim);
        Faction killerFaction = plugin.getFactionService().getFaction(killer);
        // Kills within the same faction (ids compared ignoring case) change nothing, not even
        // stats.
        if (victimFaction == null || killerFaction == null || victimFaction.id().equalsIgnoreCase(killerFaction.id())) return;
        plugin.getDatabase().addDeath(victim.getUniqueId());
        plugin.getDatabase().addKill(killer.getUniqueId());
        if (!plugin.getConfig().getBoolean("bounties.enabled", true)) return;

        // Minutes become ms, with negative values raised to 0; the default 30 gives 1,800,000, and
        // 0 makes every kill eligible.
        long cooldownMs = Math.max(0, plugin.getConfig().getLong("bounties.same-victim-reward-cooldown-minutes", 30)) * 60_000L;
        String pairKey = killer.getUniqueId() + ":" + victim.getUniqueId();
        long now = System.currentTimeMillis();
        Long lastReward = recentRewardedKills.get(pairKey);
        // Example with the default 30 minutes: a pair rewarded at time t, then killing again at t
        // plus 10 minutes, is not eligible.
        boolean rewardEligible = lastReward == null || now - lastReward >= cooldownMs;

        int victimBounty = plugin.getDatabase().getBountyXp(victim.getUniqueId());
        if (!rewardEligible) {
            // On a repeat kill the victim's streak drops to 0 but their bounty stays, and the
            // killer's streak and bounty do not change.
            plugin.getDatabase().setBountyState(victim.getUniqueId(), 0, victimBounty);
            killer.sendMessage(Text.of(Colors.DARK_GRAY + "Repeated kills on the same player do not increase or claim bounties yet."));
            return;
        }
        // The time is stored before the payout, so this kill starts the pair's cooldown.
        recentRewardedKills.put(pairKey, now);

        // The victim's bounty is claimed and cleared only when the kill is reward-eligible.
        if (victimBounty > 0) {
            plugin.getPylonService().addXp(killerFaction.id(), victimBounty, "bounty");
            plugin.getDatabase().incrementBountiesClaimed(killer.getUniqueId());
            Text.broadcast(Colors.GOLD + "◆ BOUNTY CLAIMED — " + killer.getName() + " defeated " + victim.getName() + " and earned " + victimBounty + " Civilization XP for " + killerFaction.color() + killerFaction.displayName() + Colors.GOLD + ".");
            plugin.getChronicleService().record("bounty_claimed", killer.getName() + " claimed " + victim.getName() + "'s " + victimBounty + " XP bounty for " + killerFaction.displayName() + ".", false);
            killer.playSound(killer.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1.15f);
        }
        // The victim's streak and bounty are reset on every eligible kill, even when they had no
        // bounty.
        plugin.getDatabase().setBountyState(victim.getUniqueId(), 0, 0);

        int streak = plugin.getDatabase().getKillStreak(killer.getUniqueId()) + 1;
        // The threshold is at least 2, so a single kill never starts a bounty.
        int threshold = Math.max(2, plugin.getConfig().getInt("bounties.kill-streak-threshold", 3));
        int bounty = 0;
        if (streak >= threshold) {
            int base = Math.max(0, plugin.getConfig().getInt("bounties.base-civilization-xp", 150));
            int perKill = Math.max(0, plugin.getConfig().getInt("bounties.extra-xp-per-kill", 75));
            // With the defaults (threshold 3, base 150, 75 per extra kill): streak 3 gives 150,
            // and streak 5 gives 150 + 2 × 75 = 300.
            bounty = base + Math.max(0, streak - threshold) * perKill;
        }
        plugin.getDatabase().setBountyState(killer.getUniqueId(), streak, bounty);
        // The wanted broadcast fires only when the streak equals the threshold. Higher streaks are
        // announced only if broadcast-increases is on.
        if (streak == threshold) {
            Text.broadcast(Colors.RED + "◆ BOUNTY — " + killer.getName() + " is on a " + streak + " kill streak. Defeating them is worth " + bounty + " Civilization XP.");
            plugin.getChronicleService().record("bounty", killer.getName() + " became Wanted with a " + bounty + " XP bounty.", false);
        } else if (streak > threshold && plugin.getConfig().getBoolean("bounties.broadcast-increases", false)) {
            Text.broadcast(Colors.RED + "◆ " + killer.getName() + "'s bounty increased to " + bounty + " Civilization XP.");
        }
    }

    public int getBounty(Player player) { return plugin.getDatabase().getBountyXp(player.getUniqueId()); }
}
