/*
 * Counts season active time and reports the End as open once that count reaches the configured
 * hours or a forced flag is set. A repeating task adds 60 seconds each minute, but only while
 * enough players are in faction worlds. Active seconds and the forced flag are stored in database
 * state and reloaded by the constructor. announcedUnlocked makes the unlock broadcast happen once
 * until the time drops back below the limit or a new season begins. The constructor starts the
 * timer, so shutdown must be called to cancel it. World names are matched case-insensitively
 * against the configured End worlds.
 */
package at.solmerel.pylonwars.service;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.util.Colors;
import at.solmerel.pylonwars.util.Text;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/** Tracks configured active-play time and opens the End only after the season reached that line. */
public final class EndGateService {
    private final PylonWarsPlugin plugin;
    private BukkitTask task;
    /**
     * Counted active time in seconds, persisted as season_active_seconds after every change.
     */
    private long activeSeconds;
    private boolean forcedUnlocked;
    /**
     * True once the unlock has been announced, or skipped because broadcasting is off; it keeps
     * announceUnlock from repeating.
     */
    private boolean announcedUnlocked;
    private long lastRemainingSeconds;
    private Set<String> endWorlds = Set.of();

    public EndGateService(PylonWarsPlugin plugin) {
        this.plugin = plugin;
        reload();
        this.activeSeconds = plugin.getDatabase().getStateLong("season_active_seconds", 0L);
        this.forcedUnlocked = plugin.getDatabase().getStateLong("end_forced_unlocked", 0L) != 0L;
        // Starts as the current unlocked state, so a gate that was already open before a restart
        // is not announced again.
        this.announcedUnlocked = isUnlocked();
        this.lastRemainingSeconds = getRemainingSeconds();
        // 1,200 server ticks, one minute at 20 ticks per second, both for the first delay and the
        // period.
        this.task = plugin.getServer().getScheduler().runTaskTimer(plugin, this::tick, 20L * 60L, 20L * 60L);
    }

    public void reload() {
        Set<String> names = new HashSet<>();
        for (String value : plugin.getConfig().getStringList("end-gate.worlds")) {
            names.add(value.toLowerCase(Locale.ROOT));
        }
        // An empty or missing list falls back to the default End world name.
        if (names.isEmpty()) names.add(plugin.getWorldService().getDefaultEndWorldName().toLowerCase(Locale.ROOT));
        // Stores an unmodifiable lower-cased set so isEndWorld can compare lower-cased names
        // directly.
        this.endWorlds = Set.copyOf(names);
    }

    public void beginSeason() {
        this.activeSeconds = 0L;
        this.forcedUnlocked = false;
        this.announcedUnlocked = false;
        this.lastRemainingSeconds = requiredSeconds();
        plugin.getDatabase().setStateLong("season_active_seconds", 0L);
        plugin.getDatabase().setStateLong("end_forced_unlocked", 0L);
    }

    public void shutdown() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    public boolean isEndWorld(World world) {
        return world != null && endWorlds.contains(world.getName().toLowerCase(Locale.ROOT));
    }

    public boolean isUnlocked() {
        // A disabled gate always reports the End as open.
        if (!plugin.getConfig().getBoolean("end-gate.enabled", true)) return true;
        if (forcedUnlocked) return true;
        return activeSeconds >= requiredSeconds();
    }

    public long getActiveSeconds() { return activeSeconds; }
    public long getRemainingSeconds() { return Math.max(0L, requiredSeconds() - activeSeconds); }

    public long requiredSeconds() {
        double hours = Math.max(0.0D, plugin.getConfig().getDouble("end-gate.unlock-after-active-hours", 12.0D));
        // Example: the default 12.0 hours gives 43,200 seconds, and 1.5 hours gives 5,400;
        // negative values become 0, which opens the gate at once.
        return Math.round(hours * 3600.0D);
    }

    public String remainingText() {
        long seconds = getRemainingSeconds();
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        if (hours > 0L) return hours + "h " + minutes + "m";
        // Example: 3,900 seconds shows "1h 5m". Under an hour the text shows at least "1m", even
        // for 30 or 0 seconds.
        return Math.max(1L, minutes) + "m";
    }

    public void setForcedUnlocked(boolean unlocked) {
        this.forcedUnlocked = unlocked;
        plugin.getDatabase().setStateLong("end_forced_unlocked", unlocked ? 1L : 0L);
        // Forcing open announces once. Clearing the flag recomputes announcedUnlocked, so if
        // counted time alone is short, a later real unlock is announced again.
        if (unlocked) announceUnlock();
        else this.announcedUnlocked = isUnlocked();
    }

    public void setActiveSeconds(long seconds) {
        this.activeSeconds = Math.max(0L, seconds);
        plugin.getDatabase().setStateLong("season_active_seconds", activeSeconds);
        // Dropping below the limit clears announcedUnlocked, so reaching it again broadcasts once
        // more.
        if (isUnlocked()) announceUnlock();
        else this.announcedUnlocked = false;
    }

    public void addActiveSeconds(long seconds) {
        // A negative amount subtracts time, and setActiveSeconds clamps the total at zero.
        setActiveSeconds(activeSeconds + seconds);
    }

    private void tick() {
        if (!plugin.getWorldService().isStarted()) return;
        if (!plugin.getConfig().getBoolean("end-gate.enabled", true)) return;
        // Counting stops once the gate is open.
        if (forcedUnlocked || isUnlocked()) return;
        long online = Bukkit.getOnlinePlayers().stream().filter(player -> plugin.getWorldService().isFactionWorld(player.getWorld())).count();
        // The minimum is raised to at least 1, so no time is counted while nobody is in a faction
        // world.
        int minimum = Math.max(1, plugin.getConfig().getInt("end-gate.minimum-online-players", 1));
        if (online < minimum) return;
        long previousRemaining = getRemainingSeconds();
        // Each qualifying tick credits a whole minute, however long players were actually present
        // during it.
        activeSeconds += 60L;
        plugin.getDatabase().setStateLong("season_active_seconds", activeSeconds);
        long currentRemaining = getRemainingSeconds();
        announceWarnings(previousRemaining, currentRemaining);
        pulseAwakening(currentRemaining);
        lastRemainingSeconds = currentRemaining;
        if (isUnlocked()) announceUnlock();
    }

    private void announceWarnings(long previousRemaining, long currentRemaining) {
        for (int minutes : plugin.getConfig().getIntegerList("end-gate.warning-minutes")) {
            // A negative setting becomes a threshold of 0, which never fires because a warning
            // needs remaining time above zero.
            long threshold = Math.max(0, minutes) * 60L;
            // Fires only when this tick crossed the threshold. Example: for 10 minutes (600 s),
            // remaining going from 630 to 570 fires; the next tick starts at 570, which is not
            // above 600, so it does not fire again. Reaching 0 is left to the unlock broadcast.
            if (previousRemaining <= threshold || currentRemaining > threshold || currentRemaining <= 0L) continue;
            Text.broadcast(Colors.DARK_PURPLE + "◆ The End awakens in " + minutes + " minute" + (minutes == 1 ? "" : "s") + ". Prepare your faction.");
            // Titles and sounds are added only for warnings at or below title-from-minutes, and
            // only for players in faction worlds.
            if (plugin.getConfig().getBoolean("end-gate.unlock-event.enabled", true)
                    && minutes <= plugin.getConfig().getInt("end-gate.unlock-event.title-from-minutes", 5)) {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (!plugin.getWorldService().isFactionWorld(player.getWorld())) continue;
                    Text.title(player, Colors.DARK_PURPLE + "THE END IS AWAKENING", Colors.LIGHT_PURPLE + Integer.toString(minutes) + " minute" + (minutes == 1 ? "" : "s") + " remain", 10, 50, 15);
                    player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 0.55f, minutes == 1 ? 0.7f : 0.5f);
                }
            }
        }
    }

    private void pulseAwakening(long remainingSeconds) {
        if (!plugin.getConfig().getBoolean("end-gate.unlock-event.enabled", true)) return;
        // Runs on every counted tick within the final window, 300 seconds with the default of 5
        // minutes, giving a growl and particles each minute.
        if (remainingSeconds <= 0L || remainingSeconds > plugin.getConfig().getInt("end-gate.unlock-event.title-from-minutes", 5) * 60L) return;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!plugin.getWorldService().isFactionWorld(player.getWorld())) continue;
            player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 0.25f, 0.55f);
            player.getWorld().spawnParticle(Particle.PORTAL, player.getLocation().clone().add(0, 1, 0), 22, 0.8, 0.5, 0.8, 0.08);
        }
    }

    private void announceUnlock() {
        if (announcedUnlocked) return;
        // With broadcasting disabled the unlock is still marked as announced, so turning
        // broadcasting on later does not replay it.
        if (!plugin.getConfig().getBoolean("end-gate.broadcast-on-unlock", true)) {
            this.announcedUnlocked = true;
            return;
        }
        announcedUnlocked = true;
        Text.broadcast(Colors.DARK_PURPLE + "◆ THE END HAS OPENED — End portals are now available to every faction.");
        // The title and effects reach every online player, not only those in faction worlds.
        for (Player player : Bukkit.getOnlinePlayers()) {
            Text.title(player, Colors.DARK_PURPLE + "THE END HAS OPENED", Colors.LIGHT_PURPLE + "The race for the Dragon Egg begins.", 10, 80, 20);
            player.playSound(player.getLocation(), Sound.BLOCK_END_PORTAL_SPAWN, 1f, 0.85f);
            player.getWorld().spawnParticle(Particle.PORTAL, player.getLocation().clone().add(0, 1, 0), 70, 1.25, 0.8, 1.25, 0.15);
        }
    }
}
