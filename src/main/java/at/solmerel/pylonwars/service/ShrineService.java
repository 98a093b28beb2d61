/*
 * Mirrors shrines from the database in memory and handles attunement. activate lets a faction
 * claim an idle shrine for a configured time, after which the shrine stays dormant for a cooldown.
 * xpMultiplier turns the number of shrines attuned to a faction into a capped XP bonus. A
 * repeating task draws particles above shrines in loaded chunks. New and updated shrines are saved
 * to the database before they enter the map.
 */
package at.solmerel.pylonwars.service;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.model.Faction;
import at.solmerel.pylonwars.model.Shrine;
import at.solmerel.pylonwars.util.Colors;
import at.solmerel.pylonwars.util.Text;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class ShrineService {
    private final PylonWarsPlugin plugin;
    /**
     * Keyed by lower-cased ID; insertion order follows the database load, so getShrines and the
     * particle loop see shrines in that order.
     */
    private final Map<String, Shrine> shrines = new LinkedHashMap<>();
    private BukkitTask visualTask;

    public ShrineService(PylonWarsPlugin plugin) {
        this.plugin = plugin;
        // reload runs before the timer starts so the first tick sees the loaded shrines; the task
        // first fires after 40 ticks and repeats every 40.
        reload();
        this.visualTask = plugin.getServer().getScheduler().runTaskTimer(plugin, this::tickVisuals,
                40L, 40L);
    }

    public void reload() {
        // Cleared and refilled from the database, so the map matches its current contents.
        shrines.clear();
        for (Shrine shrine : plugin.getDatabase().getShrines()) shrines.put(shrine.id().toLowerCase(Locale.ROOT), shrine);
    }

    public void shutdown() {
        if (visualTask != null) {
            visualTask.cancel();
            visualTask = null;
        }
    }
    public List<Shrine> getShrines() { return List.copyOf(shrines.values()); }
    public Shrine getShrine(String id) { return id == null ? null : shrines.get(id.toLowerCase(Locale.ROOT)); }
    /**
     * Linear scan that matches the world name ignoring case and the exact block coordinates,
     * returning the first match or null.
     */
    public Shrine getShrineAt(Block block) { return block == null ? null : shrines.values().stream().filter(shrine -> shrine.worldName().equalsIgnoreCase(block.getWorld().getName()))
            .filter(shrine -> shrine.x() == block.getX() && shrine.y() == block.getY() && shrine.z() == block.getZ()).findFirst().orElse(null); }

    public Shrine addShrine(String rawId, Location location) {
        // Characters outside a-z, 0-9, underscore and hyphen are stripped after lower-casing, so
        // "My Shrine!" becomes "myshrine". The length and uniqueness checks apply to the stripped
        // ID.
        String id = rawId.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
        if (id.length() < 2 || id.length() > 24 || shrines.containsKey(id))
            throw new IllegalArgumentException("Shrine ID must be 2-24 unique letters/numbers/_/-.");
        Shrine shrine = new Shrine(id, location.getWorld().getName(), location.getBlockX(), location.getBlockY(),
                location.getBlockZ(), null, 0L, 0L);
        plugin.getDatabase().saveShrine(shrine);
        shrines.put(id, shrine);
        return shrine;
    }

    public boolean removeShrine(String id) {
        Shrine removed = shrines.remove(id.toLowerCase(Locale.ROOT));
        if (removed == null) return false;
        plugin.getDatabase().deleteShrine(removed.id());
        return true;
    }

    public void activate(Player player, Shrine shrine) {
        if (!plugin.getConfig().getBoolean("shrines.enabled", true)) { player.sendMessage(Text.of(Colors.YELLOW + "Ancient Shrines are disabled.")); return; }
        Faction faction = plugin.getFactionService().getFaction(player);
        if (faction == null) return;
        long now = System.currentTimeMillis();
        // An attuned shrine blocks activation even for its own faction; the remaining minutes
        // round up with a floor of 1.
        if (shrine.activeUntil() > now && shrine.activeFactionId() != null) {
            Faction owner = plugin.getFactionService().getFaction(shrine.activeFactionId());
            long minutes = Math.max(1, (shrine.activeUntil() - now + 59_999L) / 60_000L);
            player.sendMessage(Text.of(Colors.YELLOW + "This shrine is attuned to " + (owner == null ? shrine.activeFactionId() : owner.color() + owner.displayName()) + Colors.YELLOW + " for another " + minutes + "m."));
            return;
        }
        if (shrine.cooldownUntil() > now) {
            long minutes = Math.max(1, (shrine.cooldownUntil() - now + 59_999L) / 60_000L);
            player.sendMessage(Text.of(Colors.GRAY + "The shrine is dormant for another " + minutes + "m."));
            return;
        }

        // Duration is at least one minute and cooldown at least zero. Dormancy begins when
        // attunement ends, so with 30 and 10 the shrine is attuned until now+30m and dormant until
        // now+40m.
        long duration = Math.max(1, plugin.getConfig().getLong("shrines.duration-minutes", 30)) * 60_000L;
        long cooldown = Math.max(0, plugin.getConfig().getLong("shrines.cooldown-minutes", 10)) * 60_000L;
        Shrine updated = new Shrine(shrine.id(), shrine.worldName(), shrine.x(), shrine.y(), shrine.z(), faction.id(), now + duration, now + duration + cooldown);
        plugin.getDatabase().saveShrine(updated);
        shrines.put(updated.id().toLowerCase(Locale.ROOT), updated);
        plugin.getDatabase().incrementFactionShrinesActivated(faction.id());
        int bonus = plugin.getConfig().getInt("shrines.civilization-xp-bonus-percent", 15);
        Text.broadcast(Colors.AQUA + "◆ ANCIENT SHRINE — " + player.getName() + " attuned " + updated.id() + " for " + faction.color() + faction.displayName() + Colors.AQUA + ". Civilization XP +" + bonus + "% for " + (duration / 60_000L) + "m.");
        player.playSound(player.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 1f, 1.1f);
    }

    /** Each shrine currently attuned to the faction adds the configured bonus; the total bonus is capped. */
    public double xpMultiplier(String factionId) {
        if (!plugin.getConfig().getBoolean("shrines.enabled", true)) return 1.0;
        long now = System.currentTimeMillis();
        long active = shrines.values().stream().filter(shrine -> shrine.activeUntil() > now)
                .filter(shrine -> factionId.equalsIgnoreCase(shrine.activeFactionId())).count();
        double per = Math.max(0, plugin.getConfig().getDouble("shrines.civilization-xp-bonus-percent", 15)) / 100.0;
        double cap = Math.max(0, plugin.getConfig().getDouble("shrines.max-total-xp-bonus-percent", 30)) / 100.0;
        // Each attuned shrine adds the per-shrine bonus up to the cap. With 15% and a 30% cap,
        // three shrines give 45%, capped to 30%, returning 1.3; no attuned shrines returns 1.0.
        return 1.0 + Math.min(cap, active * per);
    }

    private void tickVisuals() {
        if (!plugin.getConfig().getBoolean("shrines.enabled", true) || !plugin.getConfig().getBoolean("shrines.particles", true)) return;
        for (Shrine shrine : shrines.values()) {
            Location loc = shrine.location();
            // Particles are drawn only where the shrine's chunk (block coordinates shifted right
            // by 4) is loaded, centred over the block and 1.2 above its base.
            if (loc != null && loc.getWorld().isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4))
                loc.getWorld().spawnParticle(Particle.ENCHANT, loc.clone().add(0.5, 1.2, 0.5), 8, 0.35, 0.35, 0.35, 0.0);
        }
    }
}
