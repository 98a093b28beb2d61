/*
 * Warns a faction when a player from outside it crosses into one of its pylon territories. The
 * message grows with the pylon's effective Detection level. Level 1 reports only the entry, level
 * 2 adds a compass direction, level 3 adds the player's name, and level 4 adds a rounded distance.
 * The alert goes to the owning faction through the pylon service.
 */
package at.solmerel.pylonwars.listener;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.model.Faction;
import at.solmerel.pylonwars.model.Pylon;
import at.solmerel.pylonwars.util.Colors;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Alerts a faction when an outsider crosses into its territory; the Detection level adds detail.
 */
public final class IntrusionListener implements Listener {
    /**
     * The eight compass points run clockwise from north in 45-degree steps, so an index of
     * bearing/45 picks the matching label.
     */
    private static final String[] DIRECTIONS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
    private final PylonWarsPlugin plugin;
    public IntrusionListener(PylonWarsPlugin plugin) { this.plugin = plugin; }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location to = event.getTo();
        if (to == null || !plugin.getWorldService().isFactionWorld(to.getWorld())) return;
        Pylon territory = plugin.getPylonService().getTerritoryAt(to);
        Pylon previous = plugin.getPylonService().getTerritoryAt(event.getFrom());
        // Fires only when the move crosses from outside, or from a different pylon's area, into
        // this territory, not on every step inside it.
        if (territory == null || (previous != null && previous.id() == territory.id())) return;
        Player player = event.getPlayer();
        Faction faction = plugin.getFactionService().getFaction(player);
        // Players with no faction count as intruders too; only members of the owning faction are
        // skipped.
        if (faction != null && faction.id().equalsIgnoreCase(territory.factionId())) return;
        int level = plugin.getPylonService().getEffectiveDetectionLevel(territory);
        // At level 0 the territory sends no alert at all.
        if (level < 1) return;
        StringBuilder alert = new StringBuilder(Colors.RED + "⚠ An intruder entered your territory");
        // Offsets are measured from the centre of the pylon block, hence the +0.5 on the block
        // coordinates.
        double dx = to.getX() - (territory.x() + 0.5), dz = to.getZ() - (territory.z() + 0.5);
        if (level >= 2) {
            // North is -Z, so the bearing is measured clockwise from -Z.
            double degrees = (Math.toDegrees(Math.atan2(dx, -dz)) + 360) % 360;
            // Example: dx = 10 and dz = -10 gives atan2(10, 10) = 45°, so 45/45 = 1 and the label
            // is NE. A bearing of 350° gives round(7.78) = 8, and 8 % 8 = 0 wraps back to N.
            alert.append(" from the ").append(DIRECTIONS[(int) Math.round(degrees / 45) % 8]);
        }
        if (level >= 3) alert.append(": ").append(player.getName());
        // Rounds the horizontal distance to the nearest ten. For example, 47 blocks gives 4.7,
        // which rounds to 5 and shows as 50.
        if (level >= 4) alert.append(", about ").append(Math.round(Math.sqrt(dx * dx + dz * dz) / 10) * 10).append(" blocks from the pylon");
        plugin.getPylonService().broadcastFaction(territory.factionId(), alert.append(".").toString());
    }
}
