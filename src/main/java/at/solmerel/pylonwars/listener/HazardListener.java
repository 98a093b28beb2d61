/*
 * Credits environmental damage to the player who caused it, so lava, fire, TNT, beds, respawn
 * anchors and end crystals count as PvP. The MONITOR handlers only record ownership in the hazard
 * service as blocks are placed, filled, ignited, flowed or triggered. The HIGH-priority damage
 * handler then reads those records to find an attacker and applies the same blocking,
 * newbie-protection and tagging rules as direct combat. A hazard must be recorded before the
 * damage it causes, or no owner is found.
 */
package at.solmerel.pylonwars.listener;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.model.Faction;
import at.solmerel.pylonwars.service.CombatService;
import at.solmerel.pylonwars.service.HazardService;
import at.solmerel.pylonwars.util.Colors;
import at.solmerel.pylonwars.util.DamageUtil;
import at.solmerel.pylonwars.util.Text;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.RespawnAnchor;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEvent;

public final class HazardListener implements Listener {
    private final PylonWarsPlugin plugin;

    public HazardListener(PylonWarsPlugin plugin) {
        this.plugin = plugin;
    }

    private HazardService hazards() {
        return plugin.getHazardService();
    }

    /**
     * MONITOR priority with cancelled events skipped means only buckets that actually emptied are
     * recorded.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        if (event.getBucket() != Material.LAVA_BUCKET) return;
        hazards().markLava(event.getBlock(), event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event) {
        // Any bucket fill clears the lava mark at that block, whatever liquid was scooped.
        hazards().unmarkLava(event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFlow(BlockFromToEvent event) {
        // Only lava flows reach the hazard service; water and other flows are ignored.
        if (event.getBlock().getType() != Material.LAVA) return;
        hazards().propagateLava(event.getBlock(), event.getToBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onIgnite(BlockIgniteEvent event) {
        UUID owner = null;
        Player player = event.getPlayer();
        // The owner is the igniting player or the player behind the igniting entity. Without
        // either, fire spreading from fire or started by lava takes the owner recorded for the
        // igniting block, and other unowned ignitions stay unmarked.
        if (player == null) player = DamageUtil.fromEntity(event.getIgnitingEntity());
        if (player != null) {
            owner = player.getUniqueId();
        } else if (event.getCause() == BlockIgniteEvent.IgniteCause.SPREAD
                || event.getCause() == BlockIgniteEvent.IgniteCause.LAVA) {
            owner = hazards().igniterOf(event.getIgnitingBlock());
        }
        if (owner != null) hazards().markFire(event.getBlock(), owner);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (event.getBlockPlaced().getType() != Material.TNT) return;
        hazards().markTnt(event.getBlockPlaced(), event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // Removes the placement record when the TNT block is broken instead of primed.
        if (event.getBlock().getType() == Material.TNT) hazards().unmarkTnt(event.getBlock());
    }

    // Credits primed TNT without a source to the player who placed the block.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTntSpawn(EntitySpawnEvent event) {
        if (!(event.getEntity() instanceof TNTPrimed tnt)) return;
        // The record is looked up at the block the primed TNT spawns in; the source is set only
        // when the game gave none and the placer is online.
        UUID source = hazards().takeTnt(tnt.getLocation().getBlock());
        if (source != null && tnt.getSource() == null) {
            Player online = Bukkit.getPlayer(source);
            if (online != null) tnt.setSource(online);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onUseExplosiveBlock(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) return;
        Block block = event.getClickedBlock();
        World.Environment environment = block.getWorld().getEnvironment();
        // Beds explode outside the Overworld and charged respawn anchors explode outside the
        // Nether, so only those clicks are recorded, at the block centre.
        boolean bed = Tag.BEDS.isTagged(block.getType()) && environment != World.Environment.NORMAL;
        boolean anchor = block.getBlockData() instanceof RespawnAnchor ra
                && ra.getCharges() > 0 && environment != World.Environment.NETHER;
        if (!bed && !anchor) return;
        hazards().markExplosionTrigger(block.getLocation().add(0.5, 0.5, 0.5), event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCrystalHit(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof EnderCrystal crystal)) return;
        Player attacker = DamageUtil.resolveAttacker(event);
        if (attacker != null) hazards().markCrystalHit(crystal, attacker.getUniqueId());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHazardDamage(EntityDamageEvent event) {
        // Damage from entities is left to the direct-combat handlers; only block and environment
        // damage is attributed here.
        if (!(event.getEntity() instanceof Player victim) || event instanceof EntityDamageByEntityEvent) return;
        if (!plugin.getWorldService().isFactionWorld(victim.getWorld())) return;
        UUID attacker = switch (event.getCause()) {
            case LAVA -> hazards().lavaOwnerAround(victim);
            case FIRE -> hazards().fireOwnerAround(victim);
            case FIRE_TICK -> hazards().burnAttacker(victim);
            // A block explosion is credited to a recorded bed or anchor trigger within 10 blocks
            // of the victim.
            case BLOCK_EXPLOSION -> hazards().explosionTriggerNear(victim.getLocation(), 10.0);
            default -> null;
        };
        // When no owner is found, or the owner is the victim, the damage stays ordinary
        // environmental damage.
        if (attacker == null || attacker.equals(victim.getUniqueId())) return;
        boolean fireDamage = event.getCause() == EntityDamageEvent.DamageCause.LAVA
                || event.getCause() == EntityDamageEvent.DamageCause.FIRE;
        CombatService combat = plugin.getCombatService();
        // A blocked hit is cancelled, and for fire-type damage the victim is also extinguished so
        // the burn stops ticking.
        if (combat.isPvpBlocked(attacker, victim)) {
            event.setCancelled(true);
            if (fireDamage || event.getCause() == EntityDamageEvent.DamageCause.FIRE_TICK) victim.setFireTicks(0);
            return;
        }
        // Lava and fire contact records who set the victim burning, which FIRE_TICK damage then
        // looks up through burnAttacker.
        if (fireDamage) hazards().markBurning(victim, attacker);
        Faction attackerFaction = plugin.getFactionService().getFaction(attacker);
        Faction victimFaction = plugin.getFactionService().getFaction(victim);
        if (attackerFaction == null || victimFaction == null
                || attackerFaction.id().equalsIgnoreCase(victimFaction.id())) return;
        Player onlineAttacker = Bukkit.getPlayer(attacker);
        // Tagging and protection changes need an online attacker; if the owner is offline the
        // damage still applies but nobody is tagged.
        if (onlineAttacker == null) return;
        if (!combat.isServerGraceActive() && combat.isNewbieProtected(onlineAttacker)) {
            combat.breakProtection(onlineAttacker);
            onlineAttacker.sendMessage(Text.of(Colors.YELLOW
                    + "You attacked an enemy, so your newbie protection ended."));
        }
        combat.tag(onlineAttacker, victim);
    }
}
