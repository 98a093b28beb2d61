/*
 * Feeds world-first milestones to the milestone service: entering the Nether or the End, and
 * killing the Warden, the Ender Dragon or the Wither. Both handlers only count faction players in
 * faction worlds. Dragon kills also raise the player's and the faction's dragon-kill counters in
 * the database.
 */
package at.solmerel.pylonwars.listener;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.model.Faction;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;

/**
 * World firsts: entering the Nether and the End, and killing the Warden, the Dragon and the Wither.
 */
public final class MilestoneListener implements Listener {
    private final PylonWarsPlugin plugin;
    public MilestoneListener(PylonWarsPlugin plugin) { this.plugin = plugin; }

    /**
     * The handler sets no ignoreCancelled flag, so it runs for every world change it receives.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChangedWorld(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        // By the time this event fires the player is already in the new world, so this is the
        // destination.
        World world = player.getWorld();
        if (!plugin.getWorldService().isFactionWorld(world) || plugin.getFactionService().getFaction(player) == null) return;
        // Overworld and other environments fall through both checks and record nothing.
        if (world.getEnvironment() == World.Environment.NETHER) plugin.getMilestoneService().discover(player, "nether", "entered the Nether");
        else if (world.getEnvironment() == World.Environment.THE_END) plugin.getMilestoneService().discover(player, "end", "entered The End");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(EntityDeathEvent event) {
        // The killer is a player or null, so kills by mobs, the environment or no one are ignored.
        Player killer = event.getEntity().getKiller();
        if (killer == null || !plugin.getWorldService().isFactionWorld(event.getEntity().getWorld())) return;
        Faction faction = plugin.getFactionService().getFaction(killer);
        if (faction == null) return;
        switch (event.getEntityType()) {
            case WARDEN -> plugin.getMilestoneService().discover(killer, "warden", "killed the Warden");
            case ENDER_DRAGON -> {
                // Both counters are raised on every dragon kill, before the milestone call, so
                // they keep counting even after the milestone itself has been taken.
                plugin.getDatabase().incrementDragonKills(killer.getUniqueId());
                plugin.getDatabase().incrementFactionDragonKills(faction.id());
                plugin.getMilestoneService().discover(killer, "dragon", "killed the Ender Dragon");
            }
            case WITHER -> plugin.getMilestoneService().discover(killer, "wither", "killed the Wither");
            default -> { }
        }
    }
}
