/*
 * Checks every move of a faction player in a faction world against all landmarks the landmark
 * service holds. Any landmark within the configured radius, in the same world, is reported to the
 * milestone service under the key "landmark:" plus the landmark's id.
 */
package at.solmerel.pylonwars.listener;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.service.DatabaseService;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * The first faction player to come near a registered landmark discovers it as a milestone.
 */
public final class LandmarkListener implements Listener {
    private final PylonWarsPlugin plugin;
    public LandmarkListener(PylonWarsPlugin plugin) { this.plugin = plugin; }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location to = event.getTo();
        Player player = event.getPlayer();
        if (to == null || !plugin.getWorldService().isFactionWorld(to.getWorld()) || plugin.getFactionService().getFaction(player) == null) return;
        // The radius is read from the config on every move, so a changed value applies without a
        // restart. It defaults to 32 blocks.
        double radius = plugin.getConfig().getDouble("landmarks.discovery-radius", 32);
        for (DatabaseService.LandmarkData landmark : plugin.getLandmarkService().all()) {
            // World names are compared ignoring case.
            if (!landmark.world().equalsIgnoreCase(to.getWorld().getName())) continue;
            double dx = to.getX() - landmark.x(), dy = to.getY() - landmark.y(), dz = to.getZ() - landmark.z();
            // Comparing squared lengths avoids a square root. The height difference counts, so the
            // area is a sphere: with a radius of 32, a player 32 blocks straight above the
            // landmark is still inside.
            if (dx * dx + dy * dy + dz * dz <= radius * radius) {
                // This is called on every move while the player stays inside the sphere, so any
                // once-only behaviour has to come from the milestone service.
                plugin.getMilestoneService().discover(player, "landmark:" + landmark.id(), "discovered " + landmark.displayName());
            }
        }
    }
}
