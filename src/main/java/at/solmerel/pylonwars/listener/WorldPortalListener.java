/*
 * Redirects nether and End portal travel for players and other entities that leave one of the
 * plugin's core worlds, and only once the world service reports it has started. Both handlers
 * first resolve the source world through managedSource and then branch on the portal kind. Nether
 * trips are rescaled by eight between the overworld and the nether. End trips are gated by the End
 * gate service, and exits from the End go to fixed fallbacks. Config flags and an enabled
 * Multiverse-NetherPortals plugin can each hand routing back to the server's default behaviour.
 */
package at.solmerel.pylonwars.listener;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.model.Faction;
import at.solmerel.pylonwars.util.Colors;
import at.solmerel.pylonwars.util.Text;

import org.bukkit.Location;
import org.bukkit.PortalType;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public final class WorldPortalListener implements Listener {
    /**
     * Fixed arrival point in the End. X and Z end in .5 so arrivals stand at a block centre, and
     * yaw 90 sets the facing. Players land at Y 49 and other entities one block higher, at Y 50.
     */
    private static final double END_ENTRY_X = 100.5D;
    private static final double END_ENTRY_PLAYER_Y = 49.0D;
    private static final double END_ENTRY_ENTITY_Y = 50.0D;
    private static final double END_ENTRY_Z = 0.5D;
    private static final float END_ENTRY_YAW = 90.0F;

    private final PylonWarsPlugin plugin;

    public WorldPortalListener(PylonWarsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * With HIGH priority and ignoreCancelled, this runs only for events that are still live, and
     * any setTo or cancel it makes is what HIGHEST and MONITOR listeners see.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPortal(PlayerPortalEvent event) {
        World source = managedSource(event.getFrom());
        if (source == null) {
            return;
        }

        // A null target (nether or primary world not loaded) leaves the server's own destination
        // in place.
        if (event.getCause() == PlayerTeleportEvent.TeleportCause.NETHER_PORTAL) {
            if (!shouldManageNetherPortals()) {
                return;
            }
            Location target = netherTarget(event.getFrom(), source);
            if (target != null) {
                event.setTo(target);
            }
            return;
        }

        // A missing config key counts as true, so End portals are managed unless the key is set to
        // false.
        if (event.getCause() == PlayerTeleportEvent.TeleportCause.END_PORTAL && plugin.getConfig().getBoolean("worlds.manage-end-portals", true)) {
            routeEnd(event, source);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityPortal(EntityPortalEvent event) {
        World source = managedSource(event.getFrom());
        if (source == null) {
            return;
        }

        if (event.getPortalType() == PortalType.NETHER) {
            if (!shouldManageNetherPortals()) {
                return;
            }
            Location target = netherTarget(event.getFrom(), source);
            if (target != null) {
                event.setTo(target);
            }
            return;
        }

        if (event.getPortalType() == PortalType.ENDER && plugin.getConfig().getBoolean("worlds.manage-end-portals", true)) {
            // When the End is sealed or the End world is missing, an entity entering from the
            // overworld is cancelled outright. Entities leaving the End always go to the primary
            // world spawn, never to a respawn point or faction spawn.
            if (source.getEnvironment() == World.Environment.NORMAL) {
                World end = plugin.getWorldService().getEndWorld();
                if (!plugin.getEndGateService().isUnlocked() || end == null) {
                    event.setCancelled(true);
                } else {
                    event.setTo(endEntryLocation(end, false));
                }
            } else if (source.getEnvironment() == World.Environment.THE_END) {
                World primary = plugin.getWorldService().getPrimaryWorld();
                if (primary != null) {
                    event.setTo(primary.getSpawnLocation());
                }
            }
        }
    }

    /**
     * A null result tells both handlers to leave the event untouched.
     */
    private World managedSource(Location from) {
        if (!plugin.getWorldService().isStarted()) {
            return null;
        }
        World source = from.getWorld();
        return source != null && plugin.getWorldService().isCoreWorld(source) ? source : null;
    }

    /**
     * Nether routing is left alone while Multiverse-NetherPortals is enabled, even if the config
     * flag allows it.
     */
    private boolean shouldManageNetherPortals() {
        if (!plugin.getConfig().getBoolean("worlds.manage-nether-portals", true)) {
            return false;
        }
        return !plugin.getServer().getPluginManager().isPluginEnabled("Multiverse-NetherPortals");
    }

    /**
     * Returns null for End sources or a missing target world. For example, overworld x=800, z=-160
     * becomes nether x=100, z=-20, and nether x=100 maps back to overworld x=800.
     */
    private Location netherTarget(Location from, World source) {
        World target;
        double scale;
        if (source.getEnvironment() == World.Environment.NORMAL) {
            target = plugin.getWorldService().getNetherWorld();
            scale = 1.0D / 8.0D;
        } else if (source.getEnvironment() == World.Environment.NETHER) {
            target = plugin.getWorldService().getPrimaryWorld();
            scale = 8.0D;
        } else {
            return null;
        }
        if (target == null) {
            return null;
        }

        // Y is kept unscaled and clamped between minHeight+8 and maxHeight-1. With heights 0 and
        // 256, a Y of 300 becomes 255 and a Y of 2 becomes 8.
        double targetY = Math.max(target.getMinHeight() + 8.0D, Math.min(target.getMaxHeight() - 1.0D, from.getY()));
        return new Location(target, from.getX() * scale, targetY, from.getZ() * scale, from.getYaw(), from.getPitch());
    }

    /**
     * A sealed End cancels the trip and shows the remaining unlock text. A missing End world
     * leaves the default destination.
     */
    private void routeEnd(PlayerPortalEvent event, World source) {
        if (source.getEnvironment() == World.Environment.NORMAL) {
            if (!plugin.getEndGateService().isUnlocked()) {
                event.setCancelled(true);
                event.getPlayer().sendMessage(Text.of(Colors.DARK_PURPLE + "The End is still sealed. " + Colors.GRAY + plugin.getEndGateService().remainingText()));
                return;
            }

            World target = plugin.getWorldService().getEndWorld();
            if (target != null) {
                event.setTo(endEntryLocation(target, true));
            }
            return;
        }

        if (source.getEnvironment() == World.Environment.THE_END) {
            Location exit = endExitLocation(event.getPlayer());
            if (exit != null) {
                event.setTo(exit);
            }
        }
    }

    private Location endEntryLocation(World end, boolean player) {
        double y = player ? END_ENTRY_PLAYER_Y : END_ENTRY_ENTITY_Y;
        return new Location(end, END_ENTRY_X, y, END_ENTRY_Z, END_ENTRY_YAW, 0.0F);
    }

    /**
     * Picks the first usable exit in order: the player's respawn point if it lies in a core
     * overworld-type world, then the spawn of the player's faction, then the primary world spawn,
     * else null.
     */
    private Location endExitLocation(Player player) {
        Location respawn = player.getRespawnLocation();
        if (respawn != null && respawn.getWorld() != null && plugin.getWorldService().isCoreWorld(respawn.getWorld())
                && respawn.getWorld().getEnvironment() == World.Environment.NORMAL) {
            return respawn;
        }

        Faction faction = plugin.getFactionService().getFaction(player);
        if (faction != null) {
            Location start = plugin.getPylonService().getFactionSpawn(faction);
            if (start != null) {
                return start;
            }
        }

        World primary = plugin.getWorldService().getPrimaryWorld();
        return primary == null ? null : primary.getSpawnLocation();
    }
}
