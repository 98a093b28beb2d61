/*
 * Turns gameplay events into faction progression and records. Breaking a naturally generated ore,
 * melon or pumpkin awards configured XP through the progression service. On a player's death,
 * bounties are settled first. Then, in faction worlds only, an enemy kill may award XP, and the
 * death is counted and recorded in the database with its cause and source.
 */
package at.solmerel.pylonwars.listener;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.model.Faction;
import at.solmerel.pylonwars.service.PlacedBlockService;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;

/**
 * Earns faction XP for natural ores, melons, pumpkins and enemy kills, settles bounties, and
 * records deaths in faction worlds.
 */
public final class ProgressionListener implements Listener {
    private final PylonWarsPlugin plugin;
    public ProgressionListener(PylonWarsPlugin plugin) { this.plugin = plugin; }

    /**
     * Runs before the placed-block mark is removed at MONITOR, so placed blocks earn nothing.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        Material type = block.getType();
        // Blocks that the placed-block service reports as placed earn nothing. The ore XP defaults
        // to 2 and the melon or pumpkin XP defaults to 1.
        if (PlacedBlockService.ORES.contains(type) && !plugin.getPlacedBlockService().isPlaced(block)) {
            plugin.getProgressionService().award(event.getPlayer(), plugin.getConfig().getInt("progression.xp.ore", 2), "mining");
        } else if ((type == Material.MELON || type == Material.PUMPKIN) && !plugin.getPlacedBlockService().isPlaced(block)) {
            plugin.getProgressionService().award(event.getPlayer(), plugin.getConfig().getInt("progression.xp.melon-pumpkin", 1), "harvest");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        Player killer = victim.getKiller();
        // Runs before the faction-world check, so bounties are settled for deaths in any world,
        // and also when there is no killer.
        plugin.getBountyService().handleDeath(victim, killer);
        if (!plugin.getWorldService().isFactionWorld(victim.getWorld())) return;
        Faction victimFaction = plugin.getFactionService().getFaction(victim);
        Faction killerFaction = killer == null ? null : plugin.getFactionService().getFaction(killer);
        // XP requires both players to have factions, the factions to differ, and the combat
        // service to allow this killer-victim pair again. The reward defaults to 10.
        if (victimFaction != null && killerFaction != null && !victimFaction.id().equalsIgnoreCase(killerFaction.id())
                && plugin.getCombatService().allowRepeatKillReward(killer, victim)) {
            plugin.getProgressionService().award(killer, plugin.getConfig().getInt("progression.xp.enemy-kill", 10), "enemy kill");
        }
        EntityDamageEvent lastDamage = victim.getLastDamageCause();
        // Uses the damage cause's enum name, or UNKNOWN when no last damage is recorded.
        String cause = lastDamage == null ? "UNKNOWN" : lastDamage.getCause().name();
        // A player killer's name is preferred. Otherwise an entity damager's type name is used,
        // such as a mob type, and the source stays null when the last damage came from no entity.
        String source = killer != null ? killer.getName() : null;
        if (source == null && lastDamage instanceof EntityDamageByEntityEvent byEntity) {
            source = byEntity.getDamager().getType().name();
        }
        // Both calls run for every death in a faction world, including deaths of players without a
        // faction, whose faction is stored as null.
        plugin.getDatabase().addPylonDeath(victim.getUniqueId());
        plugin.getDatabase().recordPylonDeath(victim.getUniqueId(), victim.getName(),
                victimFaction == null ? null : victimFaction.id(), cause, source, victim.getLocation());
    }
}
