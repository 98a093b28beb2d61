/*
 * Records, on each move inside a faction world, when a player first steps into another faction's
 * territory. The pylon service resolves the territory at both ends of the move and the database
 * records the discovery. The mover's whole faction is told only when the database reports that
 * something new was recorded.
 */
package at.solmerel.pylonwars.listener;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.model.Faction;
import at.solmerel.pylonwars.model.Pylon;
import at.solmerel.pylonwars.util.Colors;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Entering another faction's territory discovers that faction for the mover's faction.
 */
public final class IntelligenceListener implements Listener {
    private final PylonWarsPlugin plugin;
    public IntelligenceListener(PylonWarsPlugin plugin) { this.plugin = plugin; }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        // Runs at MONITOR priority and skips cancelled moves, so it only reacts to moves that
        // actually happen.
        if (event.getTo() == null || !plugin.getWorldService().isFactionWorld(event.getTo().getWorld())) return;
        Faction own = plugin.getFactionService().getFaction(player);
        // Players without a faction have no one to discover for, so they never trigger a
        // discovery.
        if (own == null) return;
        Pylon from = plugin.getPylonService().getTerritoryAt(event.getFrom());
        Pylon to = plugin.getPylonService().getTerritoryAt(event.getTo());
        // Nothing happens outside any territory, inside the same pylon's area as before, or inside
        // land owned by the mover's own faction. A move from one enemy pylon's area into a second
        // pylon's area still counts as an entry.
        if (to == null || (from != null && from.id() == to.id()) || to.factionId().equalsIgnoreCase(own.id())) return;
        // The broadcast depends on this call returning true, so a faction pair that the database
        // does not newly record stays silent.
        if (!plugin.getDatabase().discoverFaction(own.id(), to.factionId(), player.getUniqueId())) return;
        Faction discovered = plugin.getFactionService().getFaction(to.factionId());
        // Falls back to the raw faction id when no faction object exists for it.
        String name = discovered == null ? to.factionId() : discovered.displayName();
        plugin.getPylonService().broadcastFaction(own.id(), Colors.AQUA + "◆ " + player.getName() + " discovered " + name + ". " + Colors.GRAY + "See /factionmap.");
    }
}
