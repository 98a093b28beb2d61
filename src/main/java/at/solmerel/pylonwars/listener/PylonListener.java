/*
 * Connects pylon-specific events to PylonService and MenuService. Placing a pylon item asks
 * PylonService to create the pylon and cancels the placement if that fails. Clicking a beacon that
 * is a pylon opens its menu instead of the normal interaction. Damage to entities tagged by the
 * plugin is cancelled. Each entity load schedules a visual check for its chunk, and every
 * inventory click is forwarded to the menu service.
 */
package at.solmerel.pylonwars.listener;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.model.Pylon;
import at.solmerel.pylonwars.model.PylonType;
import at.solmerel.pylonwars.util.Colors;
import at.solmerel.pylonwars.util.Text;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.ItemStack;

public final class PylonListener implements Listener {
    private final PylonWarsPlugin plugin;

    public PylonListener(PylonWarsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        ItemStack item = event.getItemInHand();
        if (!plugin.getPylonService().isPylonItem(item)) return;
        PylonType type = plugin.getPylonService().getItemPylonType(item);
        String factionId = plugin.getPylonService().getItemFactionId(item);
        // placePylon reports a rejected placement with IllegalArgumentException. Its message goes
        // to the player, and the block placement is cancelled.
        try {
            plugin.getPylonService().placePylon(event.getPlayer(), event.getBlockPlaced().getLocation(), type, factionId);
        } catch (IllegalArgumentException exception) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(Text.of(Colors.RED + exception.getMessage()));
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        // Only beacons are looked up, so ordinary clicks skip the pylon search.
        if (block == null || block.getType() != Material.BEACON) return;
        Pylon pylon = plugin.getPylonService().getPylonAt(block.getLocation());
        if (pylon == null) {
            return;
        }
        // Cancelling suppresses the normal beacon interaction, so only the pylon menu opens.
        event.setCancelled(true);
        plugin.getMenuService().open(event.getPlayer(), pylon);
    }

    /** Entities carrying a plugin scoreboard tag cannot be damaged. */
    @EventHandler(ignoreCancelled = true)
    public void onCrystalDamage(EntityDamageEvent event) {
        // Any tag starting with the "pylonwars:" prefix counts.
        if (event.getEntity().getScoreboardTags().stream().anyMatch(tag -> tag.startsWith("pylonwars:"))) {
            event.setCancelled(true);
        }
    }

    /** Ensures pylon visuals for a chunk once its entities have loaded. */
    @EventHandler
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        Chunk chunk = event.getChunk();
        // The chunk is captured and its visuals are checked in a scheduled task rather than inside
        // the event.
        plugin.getServer().getScheduler().runTask(plugin, () -> plugin.getPylonService().ensureChunkVisuals(chunk));
    }

    @EventHandler
    public void onMenuClick(InventoryClickEvent event) {
        // Every inventory click is passed on, and handleClick decides whether it belongs to a
        // pylon menu.
        plugin.getMenuService().handleClick(event);
    }
}
