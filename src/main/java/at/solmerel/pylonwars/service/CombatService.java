/*
 * Decides whether one player may damage another and tracks combat state. A server-wide preparation
 * grace runs from seasonStartedAt for the configured minutes. Its clock freezes while a pause
 * timestamp is stored in the database, and resuming moves the start forward by the paused span, so
 * the remaining time is kept. Per-player newbie protection uses a first-seen time and a broken
 * flag, both cached in memory and loaded from the database on a cache miss. Combat tags and
 * repeat-kill cooldowns are held only in memory maps. isPvpBlocked combines faction membership,
 * config toggles and both kinds of protection.
 */
package at.solmerel.pylonwars.service;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.model.Faction;
import at.solmerel.pylonwars.util.Colors;
import at.solmerel.pylonwars.util.Text;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/** Combat tags, PvP protection and repeat-kill reward cooldowns. */
public final class CombatService {
    /**
     * Database state key holding the epoch millis at which the grace clock was paused; 0 means the
     * clock is running.
     */
    private static final String PREPARATION_PAUSE_STATE = "preparation_pause_started_at";

    private final PylonWarsPlugin plugin;
    /**
     * Epoch millis the grace is measured from, or 0 when no season has started. Each resume shifts
     * it forward by the paused span, so it is not the real start time.
     */
    private long seasonStartedAt;
    /**
     * Tag expiry in epoch millis per player. Expired entries stay in the map until clearTag;
     * isTagged only compares them against the current time.
     */
    private final Map<UUID, Long> taggedUntil = new HashMap<>();
    /**
     * Keyed by "killerUuid:victimUuid" with the expiry in epoch millis; unlike the caches below it
     * is a plain HashMap.
     */
    private final Map<String, Long> repeatKillCooldowns = new HashMap<>();

    // Caches so isPvpBlocked / isProtected avoid a database lookup on every hit.
    // First-seen + protection-broken flags are cleared via evict.
    private final Map<UUID, Long> firstSeenCache = new ConcurrentHashMap<>();
    /**
     * Caches both true and false, so a database change made outside breakProtection is not seen
     * until evict drops the entry.
     */
    private final Map<UUID, Boolean> protectionBrokenCache = new ConcurrentHashMap<>();

    public CombatService(PylonWarsPlugin plugin) {
        this.plugin = plugin;
        // Reloads the persisted start so the grace survives a restart; an absent value gives 0,
        // which leaves grace inactive.
        seasonStartedAt = plugin.getDatabase().getStateLong("season_started_at", 0L);
    }

    public void beginSeason() {
        resetServerGrace();
    }

    /**
     * Resets the server-wide preparation grace period to the full configured duration.
     */
    public void resetServerGrace() {
        seasonStartedAt = System.currentTimeMillis();
        plugin.getDatabase().setStateLong("season_started_at", seasonStartedAt);
        // Clears any old pause marker so a pause from before the reset is not added onto the new
        // start.
        plugin.getDatabase().setStateLong(PREPARATION_PAUSE_STATE, 0L);
        // Pauses straight away if nobody is in a faction world, so the fresh grace does not run
        // down on an empty world.
        refreshActivityClock();
    }

    /** Remaining server grace time in seconds, rounded up. */
    public long remainingServerGraceSeconds() {
        long graceMillis = preparationDurationMillis();
        if (!plugin.getWorldService().isStarted() || seasonStartedAt <= 0L || graceMillis <= 0L) return 0L;
        // While paused, preparationClockNow returns the pause time, so the result stays frozen.
        // Example: the default 1440 minutes is 24h; after 10h elapsed, 14h remain.
        long remainingMillis = Math.max(0L, graceMillis - (preparationClockNow() - seasonStartedAt));
        // Ceiling division: 1,500 ms gives (1500+999)/1000 = 2 seconds, and 0 ms gives 0.
        return (remainingMillis + 999L) / 1000L;
    }

    /**
     * Keeps the server-wide grace period tied to actual pylon-world presence. When nobody is in the
     * faction world, the grace countdown is paused; when someone joins, the remaining protection time
     * resumes exactly where it left off.
     */
    public void refreshActivityClock() {
        // With pausing turned off, any stored pause is folded into the start and cleared, so the
        // clock then runs on real time.
        if (!plugin.getConfig().getBoolean("timers.pause-when-no-pylon-players", true)) {
            resumePreparationClock();
            return;
        }
        boolean active = Bukkit.getOnlinePlayers().stream()
                .anyMatch(player -> plugin.getWorldService().isFactionWorld(player.getWorld()));
        if (active) resumePreparationClock();
        else pausePreparationClock();
    }

    public void pausePreparationClock() {
        if (!plugin.getConfig().getBoolean("timers.pause-when-no-pylon-players", true)) return;
        // Only the first pause time is kept. Repeated calls while already paused leave it alone,
        // so the whole idle span is later credited.
        if (plugin.getDatabase().getStateLong(PREPARATION_PAUSE_STATE, 0L) == 0L) {
            plugin.getDatabase().setStateLong(PREPARATION_PAUSE_STATE, System.currentTimeMillis());
        }
    }

    private void resumePreparationClock() {
        long pausedAt = plugin.getDatabase().getStateLong(PREPARATION_PAUSE_STATE, 0L);
        if (pausedAt <= 0L) return;

        // Clamped so a system clock that moved backwards cannot move the start earlier.
        long pausedMillis = Math.max(0L, System.currentTimeMillis() - pausedAt);
        // Without a season nothing is shifted, but the marker is still cleared below.
        if (seasonStartedAt > 0L && pausedMillis > 0L) {
            // Example: start 1,000, paused at 5,000, resumed at 8,000. The pause lasted 3,000 ms,
            // so the start becomes 4,000, and elapsed time at 8,000 is 4,000 ms, the same as at
            // the pause.
            seasonStartedAt += pausedMillis;
            plugin.getDatabase().setStateLong("season_started_at", seasonStartedAt);
        }
        plugin.getDatabase().setStateLong(PREPARATION_PAUSE_STATE, 0L);
    }

    private long preparationClockNow() {
        // With pausing off, a leftover stored marker is ignored.
        if (plugin.getConfig().getBoolean("timers.pause-when-no-pylon-players", true)) {
            long pausedAt = plugin.getDatabase().getStateLong(PREPARATION_PAUSE_STATE, 0L);
            if (pausedAt > 0L) return pausedAt;
        }
        return System.currentTimeMillis();
    }

    private long preparationDurationMillis() {
        // A negative setting is clamped to 0, which turns the grace off; the default of 1440
        // minutes is 86,400,000 ms.
        return Math.max(0L, plugin.getConfig().getLong("combat.preparation-minutes", 1440L)) * 60_000L;
    }

    public void markFactionSeen(Player player) {
        // Persist the first-seen time and warm the cache.
        long firstSeen = plugin.getDatabase().ensureFactionFirstSeen(player.getUniqueId());
        firstSeenCache.put(player.getUniqueId(), firstSeen);
    }

    /** Clear cached state for a player, keeps memory bounded. */
    public void evict(UUID playerId) {
        // After eviction, the next isNewbieProtected call reloads both values from the database.
        firstSeenCache.remove(playerId);
        protectionBrokenCache.remove(playerId);
        // Sweep expired repeat-kill cooldowns of every killer and victim pair, not only this
        // player's, so the map cannot balloon.
        long now = System.currentTimeMillis();
        repeatKillCooldowns.values().removeIf(until -> until <= now);
    }

    public boolean isPvpBlocked(Player attacker, Player victim) {
        // A null attacker is never blocked.
        return attacker != null && isPvpBlocked(attacker.getUniqueId(), victim);
    }

    public boolean isPvpBlocked(UUID attackerId, Player victim) {
        // Self-damage and missing players are never blocked here.
        if (attackerId == null || victim == null || attackerId.equals(victim.getUniqueId())) return false;
        Faction attackerFaction = plugin.getFactionService().getFaction(attackerId);
        Faction victimFaction = plugin.getFactionService().getFaction(victim);
        // A player without a faction is not blocked by this check.
        if (attackerFaction == null || victimFaction == null) return false;
        // Faction ids are compared case-insensitively; same-faction hits are blocked unless
        // combat.friendly-fire is true.
        if (attackerFaction.id().equalsIgnoreCase(victimFaction.id())) {
            return !plugin.getConfig().getBoolean("combat.friendly-fire", false);
        }
        // With combat.enemy-pvp off, every cross-faction hit is blocked regardless of protection.
        if (!plugin.getConfig().getBoolean("combat.enemy-pvp", true)) return true;
        // Only the victim's newbie protection counts, so a protected attacker can still hit an
        // unprotected enemy.
        return isServerGraceActive() || isNewbieProtected(victim);
    }

    /**
     * Ignores factions and config toggles; it is true during server grace or while the player's
     * own newbie window lasts.
     */
    public boolean isProtected(Player player) {
        return isServerGraceActive() || isNewbieProtected(player);
    }

    public boolean isServerGraceActive() {
        if (!plugin.getWorldService().isStarted() || seasonStartedAt <= 0L) return false;
        long grace = preparationDurationMillis();
        // Strict less-than: the grace ends at exactly the configured duration.
        return grace > 0L && preparationClockNow() - seasonStartedAt < grace;
    }

    public boolean isNewbieProtected(Player player) {
        // Minutes converted to millis; zero or a negative value turns newbie protection off.
        long newbie = plugin.getConfig().getLong("combat.newbie-protection-minutes", 30L) * 60_000L;
        if (newbie <= 0L) return false;
        UUID uuid = player.getUniqueId();
        // Any non-zero stored value counts as broken.
        boolean broken = protectionBrokenCache.computeIfAbsent(uuid,
                id -> plugin.getDatabase().getStateLong("newbie_broken:" + id, 0L) != 0L);
        if (broken) return false;
        long firstSeen = firstSeenCache.computeIfAbsent(uuid,
                id -> plugin.getDatabase().getFactionFirstSeen(id));
        // A non-positive first-seen value means no protection. Example: with 30 minutes (1,800,000
        // ms) and a first sighting 10 minutes ago, the player is protected.
        return firstSeen > 0L && System.currentTimeMillis() - firstSeen < newbie;
    }

    public void breakProtection(Player player) {
        // Persisted so the break survives restarts and evictions; the cache is updated so the
        // change takes effect at once.
        plugin.getDatabase().setStateLong("newbie_broken:" + player.getUniqueId(), 1L);
        protectionBrokenCache.put(player.getUniqueId(), true);
    }

    public void tag(Player first, Player second) {
        // Both players share one expiry, and a new hit overwrites it, extending the tag for both.
        long until = System.currentTimeMillis() + plugin.getConfig().getLong("combat.combat-tag-seconds", 15L) * 1000L;
        taggedUntil.put(first.getUniqueId(), until);
        taggedUntil.put(second.getUniqueId(), until);
    }

    public boolean isTagged(Player player) {
        // A player who was never tagged defaults to 0 and is not tagged.
        return taggedUntil.getOrDefault(player.getUniqueId(), 0L) > System.currentTimeMillis();
    }

    public long remainingTagSeconds(Player player) {
        // Example: 14,001 ms left gives (14001+999)/1000 = 15 seconds; an expired tag can go
        // negative, which is clamped to 0.
        return Math.max(0L, (taggedUntil.getOrDefault(player.getUniqueId(), 0L) - System.currentTimeMillis() + 999L) / 1000L);
    }

    public void clearTag(Player player) {
        taggedUntil.remove(player.getUniqueId());
    }

    public boolean allowRepeatKillReward(Player killer, Player victim) {
        // The key has a direction: A killing B and B killing A have separate cooldowns.
        String key = killer.getUniqueId() + ":" + victim.getUniqueId();
        long now = System.currentTimeMillis();
        long until = repeatKillCooldowns.getOrDefault(key, 0L);
        long cooldown = plugin.getConfig().getLong("combat.repeat-kill-xp-cooldown-minutes", 30L) * 60_000L;
        // A kill during the cooldown earns nothing and does not extend the cooldown.
        if (until > now) return false;
        // Example: with 30 minutes, a reward at time t blocks this pair until t+30m; the first
        // kill after that pays out and starts a new window.
        repeatKillCooldowns.put(key, now + cooldown);
        return true;
    }

    public void sendDeathCoordinates(Player player, Location location) {
        // Sends nothing if the feature is off or the location has no world.
        if (!plugin.getConfig().getBoolean("combat.death-coordinates", true) || location.getWorld() == null) return;
        player.sendMessage(Text.of(Colors.GRAY + "Death location: "
                + Colors.WHITE + location.getWorld().getName() + " "
                + location.getBlockX() + ", " + location.getBlockY() + ", " + location.getBlockZ()));
    }
}
