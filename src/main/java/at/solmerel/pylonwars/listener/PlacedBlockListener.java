/*
 * Keeps the placed-block service's marks in step with placing and breaking. A tracked block that a
 * player places is marked, and a tracked block that breaks is unmarked. The progression listener
 * reads the mark at an earlier priority of the same break event.
 */
package at.solmerel.pylonwars.listener;

import at.solmerel.pylonwars.PylonWarsPlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;

/**
 * Remembers which ores, melons and pumpkins players placed, so they earn no progression XP.
 */
public final class PlacedBlockListener implements Listener {
    private final PylonWarsPlugin plugin;
    public PlacedBlockListener(PylonWarsPlugin plugin) { this.plugin = plugin; }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        // Only types that the service tracks are marked, so other placed blocks cost nothing here.
        if (plugin.getPlacedBlockService().isTrackedType(event.getBlockPlaced().getType())) plugin.getPlacedBlockService().mark(event.getBlockPlaced());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // Unmarking at MONITOR happens after the HIGHEST-priority XP check has read the mark.
        // Cancelled breaks are skipped, so a block whose break was refused stays marked.
        if (plugin.getPlacedBlockService().isTrackedType(event.getBlock().getType())) plugin.getPlacedBlockService().unmark(event.getBlock());
    }
}
