/*
 * Lets a right-click on a block that the shrine service recognises as a registered shrine activate
 * that shrine for the clicking player. The click is consumed, so the block's own interaction does
 * not happen.
 */
package at.solmerel.pylonwars.listener;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.model.Shrine;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Right-clicking a registered shrine block attunes it.
 */
public final class ShrineListener implements Listener {
    private final PylonWarsPlugin plugin;
    public ShrineListener(PylonWarsPlugin plugin) { this.plugin = plugin; }

    /**
     * The handler sets no ignoreCancelled flag, so a right-click that an earlier handler cancelled
     * still reaches the shrine.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        // The interact event can fire once per hand, so only the main-hand event is used and one
        // click activates the shrine once.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND) return;
        Shrine shrine = plugin.getShrineService().getShrineAt(event.getClickedBlock());
        if (shrine == null) return;
        event.setCancelled(true);
        plugin.getShrineService().activate(event.getPlayer(), shrine);
    }
}
