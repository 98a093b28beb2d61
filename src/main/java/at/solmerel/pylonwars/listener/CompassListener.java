/*
 * Makes a right-click with the faction compass switch the compass's target. The compass service
 * decides whether the held item is a faction compass and builds the next item, and this listener
 * puts that item back into the hand that clicked.
 */
package at.solmerel.pylonwars.listener;

import at.solmerel.pylonwars.PylonWarsPlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Right-clicking with the faction compass cycles its target. Cancelled events are not ignored,
 * because a right-click on air arrives already cancelled.
 */
public final class CompassListener implements Listener {
    private final PylonWarsPlugin plugin;
    public CompassListener(PylonWarsPlugin plugin) { this.plugin = plugin; }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        ItemStack item = event.getItem();
        // Physical actions such as stepping on pressure plates come with no hand, so a null hand
        // ends the handler here.
        if (event.getHand() == null || !plugin.getCompassService().isFactionCompass(item)) return;
        // Cancelling stops the click from also acting on a clicked block, since the click only
        // cycles the target.
        event.setCancelled(true);
        // The service returns a new stack rather than changing the held one, so the result is
        // written back into the hand below.
        ItemStack next = plugin.getCompassService().cycle(event.getPlayer(), item);
        if (event.getHand() == EquipmentSlot.OFF_HAND) event.getPlayer().getInventory().setItemInOffHand(next);
        else event.getPlayer().getInventory().setItemInMainHand(next);
    }
}
