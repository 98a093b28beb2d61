/*
 * Handles player join, world change, death, respawn and quit. Join records the player in the
 * database, syncs their context and may apply a stored combat-logout penalty. A death in a faction
 * world while in a faction marks the player in pendingFactionRespawns, and the next respawn
 * consumes that mark to decide whether to move them to their faction spawn. Quit clears per-player
 * state in several services. Join, world change and quit each schedule a refresh of the pylon and
 * combat activity clocks through the scheduler rather than running it inside the event.
 */
package at.solmerel.pylonwars.listener;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.model.Faction;
import at.solmerel.pylonwars.util.Colors;
import at.solmerel.pylonwars.util.Text;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

public final class PlayerListener implements Listener {
    private final PylonWarsPlugin plugin;
    /**
     * UUIDs of players whose last death met the faction conditions. onDeath adds an entry, and
     * onRespawn or onQuit removes it. The set lives only in memory, so a mark does not survive a
     * restart between death and respawn.
     */
    private final Set<UUID> pendingFactionRespawns = new HashSet<>();

    public PlayerListener(PylonWarsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        plugin.getDatabase().touchPlayer(event.getPlayer().getUniqueId(), event.getPlayer().getName());
        // A join has no previous world, so null is passed where onChangedWorld passes the world
        // the player came from.
        plugin.syncPlayerContext(event.getPlayer(), null);
        plugin.getServer().getScheduler().runTask(plugin, this::refreshActivityClocks);
        // A per-player state key. A stored value other than 0 means a penalty is pending, and 0 is
        // also the default when the key is absent.
        String pendingKey = "combat_logout_pending:" + event.getPlayer().getUniqueId();
        if (plugin.getDatabase().getStateLong(pendingKey, 0L) != 0L) {
            // The penalty fires 20 ticks later. If the player has left by then, the flag stays for
            // the next join; otherwise it is cleared, so a later join does not apply it again, and
            // the penalty is skipped if the player already died in the meantime.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                // The flag is read again here because 20 ticks pass after the first check and it
                // may have been cleared in between.
                if (!event.getPlayer().isOnline() || plugin.getDatabase().getStateLong(pendingKey, 0L) == 0L) return;
                plugin.getDatabase().setStateLong(pendingKey, 0L);
                if (!event.getPlayer().isDead()) {
                    event.getPlayer().sendMessage(Text.of(Colors.RED + "Combat logout forfeit: you left while tagged."));
                    // Health 0 kills the player, so onDeath sees this death like any other.
                    event.getPlayer().setHealth(0.0D);
                }
            }, 20L);
        }
    }

    @EventHandler
    public void onChangedWorld(PlayerChangedWorldEvent event) {
        plugin.syncPlayerContext(event.getPlayer(), event.getFrom());
        plugin.getServer().getScheduler().runTask(plugin, this::refreshActivityClocks);
    }

    /**
     * MONITOR runs after every other priority, so the mark reflects the death as it finally
     * happened.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        if (plugin.getWorldService().isStarted() && plugin.getWorldService().isFactionWorld(player.getWorld())
                && plugin.getFactionService().getFaction(player) != null) {
            pendingFactionRespawns.add(player.getUniqueId());
        } else {
            // Clearing here keeps an older mark from redirecting the respawn after a death that
            // does not qualify.
            pendingFactionRespawns.remove(player.getUniqueId());
        }
    }

    /**
     * HIGHEST runs after lower priorities, so a spawn set here overrides earlier respawn
     * locations.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        // remove returns true only when a mark existed, and it consumes the mark even if a later
        // check returns early.
        if (!pendingFactionRespawns.remove(player.getUniqueId())) return;
        if (!plugin.getConfig().getBoolean("faction-spawn.respawn-at-faction-spawn", true)) return;
        // Bed and respawn-anchor spawns keep their own location.
        if (event.isBedSpawn() || event.isAnchorSpawn()) return;
        Faction faction = plugin.getFactionService().getFaction(player);
        // The faction is read again because membership may have changed between death and respawn.
        if (faction == null) return;
        Location spawn = plugin.getPylonService().getFactionSpawn(faction);
        // Without a faction spawn the server's chosen location stays in place.
        if (spawn != null) event.setRespawnLocation(spawn);
    }

    /** Refreshes the activity clocks of the pylon and combat services. */
    private void refreshActivityClocks() {
        plugin.getPylonService().refreshActivityClock();
        plugin.getCombatService().refreshActivityClock();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Clearing the mark stops a stale death mark from affecting a respawn after the player
        // rejoins.
        pendingFactionRespawns.remove(event.getPlayer().getUniqueId());
        plugin.getFactionService().clearTeam(event.getPlayer());
        plugin.getChatService().clear(event.getPlayer());
        plugin.getFactionService().invalidate(event.getPlayer().getUniqueId());
        plugin.getCombatService().evict(event.getPlayer().getUniqueId());
        plugin.getServer().getScheduler().runTask(plugin, this::refreshActivityClocks);
    }
}
