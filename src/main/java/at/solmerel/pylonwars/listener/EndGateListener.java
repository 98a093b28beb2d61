/*
 * Cancels teleports into the End world while the End gate is still locked and tells the player how
 * much active time remains; nothing is checked before the world service reports the game as
 * started.
 */
package at.solmerel.pylonwars.listener;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.util.Colors;
import at.solmerel.pylonwars.util.Text;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerTeleportEvent;

public final class EndGateListener implements Listener {
    private final PylonWarsPlugin plugin;
    public EndGateListener(PylonWarsPlugin plugin) { this.plugin = plugin; }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        if (!plugin.getWorldService().isStarted()) return;
        Location to = event.getTo();
        // A missing destination, a non-End target or an already unlocked gate lets the teleport
        // through unchanged.
        if (to == null || !plugin.getEndGateService().isEndWorld(to.getWorld()) || plugin.getEndGateService().isUnlocked()) return;
        event.setCancelled(true);
        event.getPlayer().sendMessage(Text.of(Colors.DARK_PURPLE + "◆ The End is still sealed. " + Colors.GRAY + "It unlocks after " + plugin.getEndGateService().remainingText() + " of active Pylon Wars time."));
    }
}
