/*
 * Runs faction sieges against pylons. challenge checks the config switches, the challenger's
 * faction, rank and distance, and pylon protection before it stores a session keyed by the pylon
 * id, with a boss bar. A repeating timer started in the constructor calls tick once per second.
 * Each tick first counts down the warmup and then adds or decays capture progress, depending on
 * which side has players near the pylon. When progress reaches the required seconds, resolveWin
 * applies the outcome and the rewards. Sessions are immutable records, so each change puts a
 * replacement into the shared map; shutdown stops the timer and clears every bar.
 */
package at.solmerel.pylonwars.service;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.model.Faction;
import at.solmerel.pylonwars.model.Pylon;
import at.solmerel.pylonwars.model.PylonType;
import at.solmerel.pylonwars.util.Colors;
import at.solmerel.pylonwars.util.Text;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class SiegeService {
    private final PylonWarsPlugin plugin;
    private final FactionService factionService;
    private final PylonService pylonService;
    private final DatabaseService database;
    /**
     * Keyed by target pylon id, so a pylon can have at most one active siege; a record pulled from
     * here is a snapshot, and any change must be put back under the same key.
     */
    private final Map<Long, SiegeSession> sessions = new HashMap<>();
    private BukkitTask task;

    public SiegeService(PylonWarsPlugin plugin, FactionService factionService, PylonService pylonService, DatabaseService database) {
        this.plugin = plugin;
        this.factionService = factionService;
        this.pylonService = pylonService;
        this.database = database;
        // Starts after 20 ticks and repeats every 20 ticks, so one tick call equals one second of
        // warmup countdown or capture progress.
        this.task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    /**
     * Returns null when the siege was started, otherwise the message for the first check that
     * failed, in the order written; nothing is stored unless every check passes.
     */
    public String challenge(Player challenger, Pylon targetPylon) {
        if (!plugin.getConfig().getBoolean("siege.enabled", true)) {
            return "Sieges are disabled.";
        }
        Faction attacker = factionService.getFaction(challenger);
        if (attacker == null) {
            return "You are not in a faction.";
        }
        if (attacker.id().equalsIgnoreCase(targetPylon.factionId())) {
            return "You cannot challenge your own pylon.";
        }
        if (plugin.getConfig().getBoolean("siege.only-leader-can-challenge", true) && !factionService.isLeader(challenger)) {
            return "Only your faction leader can declare a siege.";
        }
        Location pylonLocation = targetPylon.location();
        if (pylonLocation == null || !pylonLocation.getWorld().equals(challenger.getWorld())) {
            return "The target pylon is not in your world.";
        }
        double maxDistance = plugin.getConfig().getDouble("siege.challenge-distance", 8.0D);
        // Compares squared distances against the block centre to avoid a square root; with the
        // default 8.0 the limit is 64, so a player 7 blocks away (49) passes and one 9 blocks away
        // (81) fails.
        if (challenger.getLocation().distanceSquared(pylonLocation.clone().add(0.5D, 0.5D, 0.5D)) > maxDistance * maxDistance) {
            return "Move closer to the enemy pylon.";
        }
        if (pylonService.isProtected(targetPylon)) {
            return "That pylon is protected for " + pylonService.protectionText(targetPylon) + ".";
        }
        // A second challenge against a pylon already in the map is refused rather than replacing
        // the running session.
        if (sessions.containsKey(targetPylon.id())) {
            return "That pylon is already under siege.";
        }
        if (plugin.getConfig().getBoolean("siege.require-defender-online", true) && !hasOnlineMember(targetPylon.factionId())) {
            return "At least one defender must be online to start a siege.";
        }
        int warmup = plugin.getConfig().getInt("siege.warmup-seconds", 120);
        BossBar bar = Bukkit.createBossBar("Siege preparing", BarColor.RED, BarStyle.SOLID);
        // Each session starts with the full configured warmup and zero capture progress.
        SiegeSession session = new SiegeSession(targetPylon.id(), attacker.id(), targetPylon.factionId(), warmup, 0.0D, bar);
        sessions.put(targetPylon.id(), session);
        broadcastSides(session, Colors.RED + "⚔ " + attacker.displayName() + " challenged the " + pylonName(targetPylon) + "! Siege begins in " + warmup + " seconds.");
        // Shows the new bar right away instead of waiting for the next tick.
        syncBarPlayers(session);
        return null;
    }

    /**
     * Returns false when the pylon has no session; otherwise removes it, hides its bar from
     * everyone and tells both sides.
     */
    public boolean cancel(long pylonId, String reason) {
        SiegeSession session = sessions.remove(pylonId);
        if (session == null) {
            return false;
        }
        session.bar().removeAll();
        // A null reason gives "Siege cancelled."; any other reason is appended after a colon.
        broadcastSides(session, Colors.YELLOW + "Siege cancelled" + (reason == null ? "." : ": " + reason));
        return true;
    }

    public boolean isUnderSiege(long pylonId) {
        return sessions.containsKey(pylonId);
    }

    public String status(Pylon pylon) {
        SiegeSession session = sessions.get(pylon.id());
        if (session == null) {
            return "No active siege";
        }
        // A positive warmup means the siege has not started, so capture progress is not reported
        // yet.
        if (session.warmupRemaining() > 0) {
            return "Warmup: " + session.warmupRemaining() + "s";
        }
        int needed = requiredCaptureSeconds(pylon);
        // Progress is cut to whole seconds, so 12.5 of 180 shows as "12/180s".
        return "Capture: " + (int) session.captureProgress() + "/" + needed + "s";
    }

    public void shutdown() {
        if (task != null) {
            task.cancel();
        }
        for (SiegeSession session : sessions.values()) {
            session.bar().removeAll();
        }
        sessions.clear();
    }

    private void tick() {
        // Iterates over a copy because cancel and resolveWin remove entries and each step puts a
        // replacement record, and changing the HashMap while iterating it directly would throw
        // ConcurrentModificationException.
        for (SiegeSession current : Map.copyOf(sessions).values()) {
            Pylon target = pylonService.getPylon(current.targetPylonId());
            if (target == null || target.location() == null) {
                cancel(current.targetPylonId(), "target disappeared");
                continue;
            }
            syncBarPlayers(current);
            // A siege is cancelled for missing defenders only when both options are on; the second
            // option is off by default, so sieges normally continue after defenders log out.
            if (plugin.getConfig().getBoolean("siege.require-defender-online", true)
                    && plugin.getConfig().getBoolean("siege.cancel-if-defenders-leave", false)
                    && !hasOnlineMember(current.defenderFactionId())) {
                cancel(current.targetPylonId(), "all defenders went offline");
                continue;
            }
            // Warmup drops by one per second; with 120 seconds the siege begins on the 120th tick,
            // when nextWarmup reaches 0.
            if (current.warmupRemaining() > 0) {
                int nextWarmup = current.warmupRemaining() - 1;
                SiegeSession updated = current.withWarmup(nextWarmup);
                sessions.put(target.id(), updated);
                updated.bar().setTitle("⚔ Siege begins in " + nextWarmup + "s");
                // Reads the configured warmup again to scale the bar, and the floor of 1 prevents
                // division by zero; clamp keeps the value in the 0 to 1 range that
                // BossBar.setProgress accepts.
                int total = Math.max(1, plugin.getConfig().getInt("siege.warmup-seconds", 120));
                updated.bar().setProgress(clamp((double) nextWarmup / total));
                if (nextWarmup == 0) {
                    broadcastSides(updated, Colors.RED + "⚔ The siege has begun. Hold the pylon uncontested to capture it!");
                }
                // Skips the capture step, so capture first counts on the tick after warmup reaches
                // zero.
                continue;
            }
            int attackers = countNearby(current.attackerFactionId(), target);
            int defenders = countNearby(current.defenderFactionId(), target);
            double progress = current.captureProgress();
            // Progress gains one second only when attackers are present and no defenders are; when
            // both are present it stays unchanged.
            if (attackers > 0 && defenders == 0) {
                progress += 1.0D;
            } else if (attackers == 0) {
                // With no attackers present, progress decays by the configured rate but not below
                // zero; 10.0 with the default 0.5 becomes 9.5.
                progress = Math.max(0.0D, progress - plugin.getConfig().getDouble("siege.progress-decay-per-second", 0.5D));
            }
            // Recomputed every tick, so a change in ward level during the siege moves the target.
            int required = requiredCaptureSeconds(target);
            SiegeSession updated = current.withProgress(progress);
            sessions.put(target.id(), updated);
            String state = attackers > 0 && defenders == 0 ? "CAPTURING" : attackers > 0 ? "CONTESTED" : "DECAYING";
            updated.bar().setTitle("⚔ " + state + " " + (int) progress + "/" + required + "s");
            updated.bar().setProgress(clamp(progress / required));
            // The pylon is won once progress meets or passes the required seconds.
            if (progress >= required) {
                resolveWin(updated, target);
            }
        }
    }

    private void resolveWin(SiegeSession session, Pylon target) {
        // Removing the session first ends the siege before the outcome is applied, so later ticks
        // will not process this pylon again.
        sessions.remove(target.id());
        session.bar().removeAll();
        // Either faction may no longer exist; name() then prints "Unknown" in the broadcasts.
        Faction attacker = factionService.getFaction(session.attackerFactionId());
        Faction defender = factionService.getFaction(session.defenderFactionId());
        database.incrementFactionSiegesWon(session.attackerFactionId());
        // An outpost changes owner and counts toward the attacker's outposts-captured stat; any
        // other pylon type goes through applyMainSiegeLoss instead and keeps its owner.
        if (target.type() == PylonType.OUTPOST) {
            pylonService.captureOutpost(target, session.attackerFactionId());
            database.incrementFactionOutpostsCaptured(session.attackerFactionId());
            Text.broadcast(Colors.GOLD + "⚔ " + name(attacker) + " captured an outpost from " + name(defender) + "!");
        } else {
            pylonService.applyMainSiegeLoss(target);
            Text.broadcast(Colors.GOLD + "⚔ " + name(attacker) + " broke " + name(defender) + "'s City Crystal defenses! The city survived, but its crystal lost a level.");
        }
        // The XP and upgrade-point rewards are given for both outcomes.
        pylonService.addXp(session.attackerFactionId(), plugin.getConfig().getInt("siege.attacker-reward-xp", 1000), "siege");
        pylonService.addUpgradePoints(session.attackerFactionId(), plugin.getConfig().getInt("siege.attacker-reward-upgrade-points", 1));
    }

    private int requiredCaptureSeconds(Pylon target) {
        // Required seconds are the base plus the ward level times the per-level extra; with the
        // defaults, ward level 2 gives 180 + 2 × 60 = 300.
        return plugin.getConfig().getInt("siege.base-capture-seconds", 180) + pylonService.getEffectiveWardLevel(target) * plugin.getConfig().getInt("siege.ward-extra-capture-seconds-per-level", 60);
    }

    /**
     * Counts living, non-spectator members of the faction within the capture radius of the pylon's
     * block centre, and only in the pylon's own world.
     */
    private int countNearby(String factionId, Pylon target) {
        Location location = target.location();
        if (location == null) {
            return 0;
        }
        double radius = plugin.getConfig().getDouble("siege.capture-radius", 12.0D);
        int count = 0;
        for (Player player : location.getWorld().getPlayers()) {
            if (player.isDead() || player.getGameMode() == GameMode.SPECTATOR) {
                continue;
            }
            Faction faction = factionService.getFaction(player);
            if (faction == null || !faction.id().equalsIgnoreCase(factionId)) {
                continue;
            }
            if (player.getLocation().distanceSquared(location.clone().add(0.5D, 0.5D, 0.5D)) <= radius * radius) {
                count++;
            }
        }
        return count;
    }

    /**
     * Matches faction ids case-insensitively, like every faction comparison in this class.
     */
    private boolean hasOnlineMember(String factionId) {
        for (Player online : Bukkit.getOnlinePlayers()) {
            Faction assigned = factionService.getFaction(online);
            if (assigned != null && assigned.id().equalsIgnoreCase(factionId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the bar for attacker and defender members standing in a faction world and removes it
     * for every other online player, so a player who leaves a faction or changes world loses it on
     * the next tick.
     */
    private void syncBarPlayers(SiegeSession session) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            Faction faction = factionService.getFaction(player);
            boolean involved = faction != null && (faction.id().equalsIgnoreCase(session.attackerFactionId()) || faction.id().equalsIgnoreCase(session.defenderFactionId()));
            if (involved && plugin.getWorldService().isFactionWorld(player.getWorld())) {
                session.bar().addPlayer(player);
            } else {
                session.bar().removePlayer(player);
            }
        }
    }

    /**
     * Unlike the bar, messages reach members of both sides whatever world they are in.
     */
    private void broadcastSides(SiegeSession session, String message) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            Faction faction = factionService.getFaction(player);
            if (faction != null && (faction.id().equalsIgnoreCase(session.attackerFactionId()) || faction.id().equalsIgnoreCase(session.defenderFactionId()))) {
                player.sendMessage(Text.of(message));
            }
        }
    }

    private String pylonName(Pylon pylon) {
        return pylon.type() == PylonType.MAIN ? "City Crystal" : "Frontier Pylon";
    }

    private String name(Faction faction) {
        // Puts the gold colour back after the faction name so the rest of the gold broadcast keeps
        // its colour.
        return faction == null ? "Unknown" : faction.color() + faction.displayName() + Colors.GOLD;
    }

    private double clamp(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * The with methods copy every field, so all versions of a session share the same BossBar
     * instance, and changes made to the bar through any one of them show on screen.
     */
    private record SiegeSession(long targetPylonId, String attackerFactionId, String defenderFactionId, int warmupRemaining, double captureProgress, BossBar bar) {
        SiegeSession withWarmup(int value) {
            return new SiegeSession(this.targetPylonId, this.attackerFactionId, this.defenderFactionId, value, this.captureProgress, this.bar);
        }

        SiegeSession withProgress(double value) {
            return new SiegeSession(this.targetPylonId, this.attackerFactionId, this.defenderFactionId, this.warmupRemaining, value, this.bar);
        }
    }
}
