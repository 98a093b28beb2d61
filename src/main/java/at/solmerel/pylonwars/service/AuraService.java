/*
 * Runs a repeating scheduler task that puts particles over outpost pylons and gives potion effects
 * to players standing in their own faction's territory. The constructor starts the timer, so
 * building the service starts ticking, and shutdown must be called to stop it. The tick period is
 * read once at construction. The particle toggle and every other per-tick lookup are read again on
 * each tick, so those settings take effect without rebuilding the service.
 */
package at.solmerel.pylonwars.service;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.model.Faction;
import at.solmerel.pylonwars.model.Pylon;
import at.solmerel.pylonwars.model.PylonType;

import org.bukkit.Bukkit;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

public final class AuraService {
    private final PylonWarsPlugin plugin;
    private final FactionService factionService;
    private final PylonService pylonService;
    private BukkitTask task;

    public AuraService(PylonWarsPlugin plugin, FactionService factionService, PylonService pylonService) {
        this.plugin = plugin;
        this.factionService = factionService;
        this.pylonService = pylonService;
        // Seconds become ticks at 20 per second, with at least one second: 0 or a negative value
        // gives 20 ticks, and the default 5 gives 100.
        long period = Math.max(1, plugin.getConfig().getLong("leader.aura-tick-seconds", 5)) * 20L;
        // The first delay equals the period, so the first tick runs one full period after
        // construction.
        this.task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, period, period);
    }

    public void shutdown() {
        if (task != null) task.cancel();
    }

    private void tick() {
        if (plugin.getConfig().getBoolean("outpost-visuals.beacon-particles", true)) {
            for (Pylon pylon : pylonService.getPylons()) {
                // Non-outposts are skipped, and so are pylons with no location or no world,
                // because spawnParticle needs a world.
                if (pylon.type() != PylonType.OUTPOST || pylon.location() == null || pylon.location().getWorld() == null) continue;
                pylon.location().getWorld().spawnParticle(Particle.END_ROD,
                        pylon.location().clone().add(0.5, 2.2, 0.5), 3, 0.15, 0.5, 0.15, 0.005);
            }
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!plugin.getWorldService().isFactionWorld(player.getWorld())) continue;
            Faction faction = factionService.getFaction(player);
            Pylon territory = pylonService.getTerritoryAt(player.getLocation());
            // Effects apply only inside the player's own faction's territory, with ids compared
            // ignoring case; players without a faction or outside any territory get nothing.
            if (faction == null || territory == null || !faction.id().equalsIgnoreCase(territory.factionId())) continue;

            // Levels add up: level 2 gives speed and haste, and level 3 also gives regeneration,
            // but only to leaders.
            int level = pylonService.getEffectiveAuraLevel(territory);
            // At the default 100-tick period, the 140-tick effect is renewed before it runs out.
            // The flags make it ambient, with no particles and with an icon.
            if (level >= 1) player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 140, 0, true, false, true));
            if (level >= 2) player.addPotionEffect(new PotionEffect(PotionEffectType.HASTE, 140, 0, true, false, true));
            if (level >= 3 && factionService.isLeader(player)) {
                player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 100, 0, true, false, true));
            }
        }
    }
}
