/*
 * Protects pylons and faction territory by cancelling Bukkit events or pruning their block lists.
 * Blocks that getPylonAt reports as pylons are shielded from mining, entity block changes, pistons
 * and explosions without any config check. Territory rules look up the Pylon returned by
 * getTerritoryAt and compare its factionId with the acting player's faction id, ignoring case; a
 * player with no faction counts as an enemy. Setting territory.enemy-build-in-territory to true
 * switches off build, piston, fluid and fire protection together. Explosions follow
 * territory.explosion-protection instead, and HazardService attributes each explosion to a
 * responsible player UUID.
 */
package at.solmerel.pylonwars.listener;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.model.Faction;
import at.solmerel.pylonwars.model.Pylon;
import at.solmerel.pylonwars.util.Colors;
import at.solmerel.pylonwars.util.DamageUtil;
import at.solmerel.pylonwars.util.Text;

import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerInteractEvent;

public final class ProtectionListener implements Listener {
    private final PylonWarsPlugin plugin;

    public ProtectionListener(PylonWarsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Applies only to player victims in a faction world and only when both sides have a faction.
     * Same faction: the hit is cancelled unless combat.friendly-fire is true. Different factions:
     * it is cancelled only when combat.enemy-pvp is false.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCombat(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim) || !plugin.getWorldService().isFactionWorld(victim.getWorld())) return;
        Player attacker = DamageUtil.resolveAttacker(event);
        // A null attacker or an attacker equal to the victim leaves the damage untouched.
        if (attacker == null || attacker.equals(victim)) return;
        Faction attackerFaction = plugin.getFactionService().getFaction(attacker);
        Faction victimFaction = plugin.getFactionService().getFaction(victim);
        if (attackerFaction == null || victimFaction == null) return;
        if (attackerFaction.id().equalsIgnoreCase(victimFaction.id())) {
            if (!plugin.getConfig().getBoolean("combat.friendly-fire", false)) {
                event.setCancelled(true);
                attacker.sendMessage(Text.of(Colors.RED + "Friendly fire is disabled."));
            }
        } else if (!plugin.getConfig().getBoolean("combat.enemy-pvp", true)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // The pylon check runs first, so pylon blocks cannot be mined even by their owners and
        // even when territory protection is switched off.
        Pylon pylon = plugin.getPylonService().getPylonAt(event.getBlock().getLocation());
        if (pylon != null) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(Text.of(Colors.RED + "Pylons cannot be mined. Capture them through a siege."));
            return;
        }
        if (enemyBuildBlocked(event.getPlayer(), event.getBlock().getLocation())) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(Text.of(Colors.RED + "You cannot modify enemy territory."));
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        // Pylon items are left to PylonListener.onPlace, so the territory build rule does not
        // block placing a pylon.
        if (plugin.getPylonService().isPylonItem(event.getItemInHand())) return;
        if (enemyBuildBlocked(event.getPlayer(), event.getBlockPlaced().getLocation())) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(Text.of(Colors.RED + "You cannot build in enemy territory."));
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucket(PlayerBucketEmptyEvent event) {
        // The same rule as block placement, but the bucket is cancelled without a message.
        if (enemyBuildBlocked(event.getPlayer(), event.getBlock().getLocation())) {
            event.setCancelled(true);
        }
    }

    /**
     * Containers use their own key, territory.enemy-containers-in-territory, which is separate
     * from the build key. Only a clicked block whose state is a Container is checked.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onContainer(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        if (block == null || !(block.getState(false) instanceof Container)) return;
        Pylon territory = plugin.getPylonService().getTerritoryAt(block.getLocation());
        if (territory == null) return;
        Faction faction = plugin.getFactionService().getFaction(event.getPlayer());
        // A player with no faction is treated as an enemy in every territory.
        boolean enemy = faction == null || !faction.id().equalsIgnoreCase(territory.factionId());
        if (enemy && !plugin.getConfig().getBoolean("territory.enemy-containers-in-territory", false)) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(Text.of(Colors.RED + "Enemy storage is protected inside this territory."));
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // Blocks removed from the explosion's block list are not destroyed, but the explosion
        // itself still happens.
        protectExplosionBlocks(event.blockList().iterator(), plugin.getHazardService().explosionResponsible(event.getEntity()));
    }

    /**
     * The block location is shifted by 0.5 on each axis to the block's centre before the 3-block
     * trigger search.
     */
    @EventHandler(ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        // Block explosions carry no entity; attribute them to a trigger near the exploding block.
        UUID responsible = plugin.getHazardService().explosionTriggerNear(event.getBlock().getLocation().add(0.5, 0.5, 0.5), 3.0D);
        protectExplosionBlocks(event.blockList().iterator(), responsible);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHangingExplode(HangingBreakEvent event) {
        // Only hanging entities removed by an explosion are considered; other removal causes pass
        // through.
        if (event.getCause() != HangingBreakEvent.RemoveCause.EXPLOSION) return;
        // Without an entity remover there is no responsible player, so the own-faction exemption
        // in explosionBlocked cannot apply.
        UUID responsible = event instanceof HangingBreakByEntityEvent byEntity
                ? plugin.getHazardService().explosionResponsible(byEntity.getRemover()) : null;
        if (explosionBlocked(event.getEntity().getLocation(), responsible)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityExplosionDamage(EntityDamageEvent event) {
        // Shields entities other than players and monsters from explosions that are blocked in territory.
        EntityDamageEvent.DamageCause cause = event.getCause();
        if (cause != EntityDamageEvent.DamageCause.ENTITY_EXPLOSION
                && cause != EntityDamageEvent.DamageCause.BLOCK_EXPLOSION) return;
        Entity entity = event.getEntity();
        // Players and monsters take explosion damage as usual; only other entities are shielded.
        if (entity instanceof Player || entity instanceof Monster) return;
        UUID responsible;
        if (event instanceof EntityDamageByEntityEvent byEntity) {
            responsible = plugin.getHazardService().explosionResponsible(byEntity.getDamager());
        } else {
            // Damage with no damager entity is attributed to a trigger within 10 blocks of the
            // damaged entity.
            responsible = plugin.getHazardService().explosionTriggerNear(entity.getLocation(), 10.0D);
        }
        if (explosionBlocked(entity.getLocation(), responsible)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityChangeBlock(EntityChangeBlockEvent event) {
        Pylon pylon = plugin.getPylonService().getPylonAt(event.getBlock().getLocation());
        // Pylon blocks and core blocks of any territory are locked against entity block changes,
        // whatever the entity or faction.
        if (pylon != null || protectedCore(event.getBlock().getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        // Pylon blocks may never be moved; with territory protection active, pistons may not push
        // blocks into, out of, or across a foreign territory.
        for (Block moved : event.getBlocks()) {
            if (plugin.getPylonService().getPylonAt(moved.getLocation()) != null) {
                event.setCancelled(true);
                return;
            }
        }
        // The pylon check above runs even when territory protection is off; the checks below do
        // not.
        if (!territoryProtectionActive()) return;
        Pylon pistonTerritory = territoryAt(event.getBlock());
        // The block directly in front of the piston is checked separately because the moved-block
        // list can be empty when the piston pushes nothing.
        if (isForeign(territoryAt(event.getBlock().getRelative(event.getDirection())), pistonTerritory)) {
            event.setCancelled(true);
            return;
        }
        // Each pushed block is checked where it stands and where it lands. Example: a piston
        // outside any territory pushing a block into territory A is cancelled, because the landing
        // spot is foreign to a null source.
        for (Block moved : event.getBlocks()) {
            if (isForeign(territoryAt(moved), pistonTerritory)
                    || isForeign(territoryAt(moved.getRelative(event.getDirection())), pistonTerritory)) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        for (Block moved : event.getBlocks()) {
            if (plugin.getPylonService().getPylonAt(moved.getLocation()) != null) {
                event.setCancelled(true);
                return;
            }
        }
        if (!territoryProtectionActive()) return;
        Pylon pistonTerritory = territoryAt(event.getBlock());
        // Only the current positions of the pulled blocks are compared with the piston's own
        // territory.
        for (Block moved : event.getBlocks()) {
            if (isForeign(territoryAt(moved), pistonTerritory)) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onFluidFlow(BlockFromToEvent event) {
        if (!territoryProtectionActive() || !plugin.getWorldService().isFactionWorld(event.getBlock().getWorld())) return;
        Pylon target = territoryAt(event.getToBlock());
        // Fluid flowing into land with no territory is always allowed.
        if (target == null) return;
        // Flows within one territory are allowed.
        if (isForeign(target, territoryAt(event.getBlock()))) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onIgnite(BlockIgniteEvent event) {
        if (!territoryProtectionActive()) return;
        Pylon territory = territoryAt(event.getBlock());
        if (territory == null) return;
        Player igniter = event.getPlayer();
        // When no player lit the fire, DamageUtil resolves a player from the igniting entity, if
        // there is one.
        if (igniter == null) {
            igniter = DamageUtil.fromEntity(event.getIgnitingEntity());
        }
        if (igniter != null) {
            Faction faction = plugin.getFactionService().getFaction(igniter);
            if (faction == null || !faction.id().equalsIgnoreCase(territory.factionId())) {
                event.setCancelled(true);
                // Only a player reported directly by the event gets the message; igniters resolved
                // from an entity do not.
                if (event.getPlayer() != null) {
                    igniter.sendMessage(Text.of(Colors.RED + "You cannot start fires in enemy territory."));
                }
            }
            // Once a player is found, the faction decision is final and the cause-based rules
            // below are skipped.
            return;
        }
        // Without a player, spreading and lava fires are always cancelled; other fires only when
        // lit from outside this territory.
        switch (event.getCause()) {
            case SPREAD, LAVA -> event.setCancelled(true);
            default -> {
                Block igniting = event.getIgnitingBlock();
                // A fire with no igniting block is left alone.
                if (igniting != null && isForeign(territory, territoryAt(igniting))) {
                    event.setCancelled(true);
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBurn(BlockBurnEvent event) {
        // Any burning block inside any territory is saved while protection is active, whatever its
        // owner.
        if (!territoryProtectionActive() || territoryAt(event.getBlock()) == null) return;
        event.setCancelled(true);
    }

    /**
     * The key is inverted: its default of false means protection is active, and true turns it off.
     */
    private boolean territoryProtectionActive() {
        return !plugin.getConfig().getBoolean("territory.enemy-build-in-territory", false);
    }

    private Pylon territoryAt(Block block) {
        return plugin.getPylonService().getTerritoryAt(block.getLocation());
    }

    /** A territory is foreign to {@code source} when it exists and is not the source's own. */
    private boolean isForeign(Pylon target, Pylon source) {
        // Example: a null target is never foreign; a territory target with a null source, meaning
        // land outside any territory, is always foreign.
        return target != null && (source == null || target.id() != source.id());
    }

    /**
     * Returns true only for a player outside the territory's faction, or with no faction, while
     * build protection is active.
     */
    private boolean enemyBuildBlocked(Player player, Location location) {
        Pylon territory = plugin.getPylonService().getTerritoryAt(location);
        if (territory == null) return false;
        Faction faction = plugin.getFactionService().getFaction(player);
        boolean enemy = faction == null || !faction.id().equalsIgnoreCase(territory.factionId());
        return enemy && !plugin.getConfig().getBoolean("territory.enemy-build-in-territory", false);
    }

    private void protectExplosionBlocks(Iterator<Block> iterator, UUID responsible) {
        while (iterator.hasNext()) {
            Block block = iterator.next();
            // Pylon blocks are dropped from the list in every mode, including OFF.
            if (plugin.getPylonService().getPylonAt(block.getLocation()) != null
                    || explosionBlocked(block.getLocation(), responsible)) iterator.remove();
        }
    }

    /**
     * The mode is upper-cased, so "core" works like "CORE". OFF protects nothing. CORE protects
     * only a territory's core and ignores who caused the blast. Any other value protects the whole
     * territory except from its own faction's explosives when territory.allow-own-explosives is
     * true.
     */
    private boolean explosionBlocked(Location location, UUID responsible) {
        String mode = plugin.getConfig().getString("territory.explosion-protection", "TERRITORY").toUpperCase(Locale.ROOT);
        if (mode.equals("OFF")) return false;
        Pylon territory = plugin.getPylonService().getTerritoryAt(location);
        if (territory == null) return false;
        if (mode.equals("CORE")) return plugin.getPylonService().isInCore(territory, location);
        // Example: a TNT explosion whose responsible player belongs to the owning faction is
        // allowed. With no responsible player, the block stays protected.
        if (responsible != null && plugin.getConfig().getBoolean("territory.allow-own-explosives", true)) {
            Faction actor = plugin.getFactionService().getFaction(responsible);
            if (actor != null && actor.id().equalsIgnoreCase(territory.factionId())) return false;
        }
        return true;
    }

    private boolean protectedCore(Location location) {
        Pylon territory = plugin.getPylonService().getTerritoryAt(location);
        return territory != null && plugin.getPylonService().isInCore(territory, location);
    }
}
