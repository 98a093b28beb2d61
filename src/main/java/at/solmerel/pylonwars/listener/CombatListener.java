/*
 * Enforces faction PvP rules and combat tagging in faction worlds. Direct hits, splash potions and
 * lingering clouds between players of different factions are blocked during the server-wide grace
 * period or against newbie-protected victims; otherwise both players are tagged through the combat
 * service. An attacker who strikes an enemy loses their own newbie protection. Cross-faction kills
 * leave a temporary floating marker and a chronicle entry, and quitting while tagged can record a
 * death plus a pending forfeit for the next login.
 */
package at.solmerel.pylonwars.listener;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.model.Faction;
import at.solmerel.pylonwars.service.CombatService;
import at.solmerel.pylonwars.util.Colors;
import at.solmerel.pylonwars.util.DamageUtil;
import at.solmerel.pylonwars.util.Text;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Display;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.AreaEffectCloudApplyEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffect;

public final class CombatListener implements Listener {
    private final PylonWarsPlugin plugin;

    public CombatListener(PylonWarsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGHEST priority with cancelled events skipped means only damage that other handlers have
     * let through is checked and tagged.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) return;
        Player attacker = DamageUtil.resolveAttacker(event);
        // Self-damage, damage with no resolvable player attacker, and fights outside faction
        // worlds are left untouched.
        if (attacker == null || attacker.equals(victim) || !plugin.getWorldService().isFactionWorld(victim.getWorld())) return;
        Faction af = plugin.getFactionService().getFaction(attacker);
        Faction vf = plugin.getFactionService().getFaction(victim);
        // Factionless players and teammates (ids compared ignoring case) fall through here, so the
        // event passes unchanged.
        if (af == null || vf == null || af.id().equalsIgnoreCase(vf.id())) return;
        if (plugin.getCombatService().isServerGraceActive()) {
            event.setCancelled(true);
            attacker.sendMessage(Text.of(Colors.YELLOW + "The preparation period is still active."));
            return;
        }
        // Protection is dropped before the victim check, so a protected attacker hitting a
        // protected victim still loses their own protection even though the hit is cancelled.
        if (plugin.getCombatService().isNewbieProtected(attacker)) {
            plugin.getCombatService().breakProtection(attacker);
            attacker.sendMessage(Text.of(Colors.YELLOW + "You attacked an enemy, so your newbie protection ended."));
        }
        if (plugin.getCombatService().isNewbieProtected(victim)) {
            event.setCancelled(true);
            attacker.sendMessage(Text.of(Colors.YELLOW + victim.getName() + " still has newbie protection."));
            return;
        }
        plugin.getCombatService().tag(attacker, victim);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        Player dead = event.getEntity();
        // Every death in a faction world gets its coordinates sent, even when there is no killer.
        if (!plugin.getWorldService().isFactionWorld(dead.getWorld())) return;
        plugin.getCombatService().sendDeathCoordinates(dead, dead.getLocation());
        Player killer = dead.getKiller();
        Faction deadFaction = plugin.getFactionService().getFaction(dead);
        Faction killerFaction = killer == null ? null : plugin.getFactionService().getFaction(killer);
        // The marker and chronicle entry need a player killer from a different faction; the tag is
        // cleared in every case.
        if (killer != null && deadFaction != null && killerFaction != null && !deadFaction.id().equalsIgnoreCase(killerFaction.id())) {
            spawnDeathMarker(dead.getLocation(), dead.getName() + " fell to " + killer.getName() + " [" + killerFaction.displayName() + "]");
            plugin.getChronicleService().record("pvp_death", dead.getName() + " fell to " + killer.getName() + " of " + killerFaction.displayName() + ".", false);
        }
        plugin.getCombatService().clearTag(dead);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        if (!plugin.getCombatService().isTagged(player)) return;
        // The config switch defaults to true when unset. The pending flag in the state store
        // carries the forfeit over to the next join, and the tag is cleared whether or not the
        // penalty applied.
        if (plugin.getConfig().getBoolean("combat.combat-logout-counts-as-death", true) && isVoluntaryQuit(event)) {
            plugin.getDatabase().addDeath(player.getUniqueId());
            plugin.getDatabase().setStateLong("combat_logout_pending:" + player.getUniqueId(), 1L);
            plugin.getChronicleService().record("combat_logout", player.getName() + " left while combat-tagged and will forfeit on return.", true);
        }
        plugin.getCombatService().clearTag(player);
    }

    private void spawnDeathMarker(Location location, String text) {
        if (location.getWorld() == null) return;
        TextDisplay display = location.getWorld().spawn(location.clone().add(0, 1.1, 0), TextDisplay.class);
        display.text(Text.of(Colors.DARK_RED + "☠ " + Colors.WHITE + text));
        display.setBillboard(Display.Billboard.CENTER);
        display.setSeeThrough(true);
        display.setShadowed(true);
        display.setPersistent(false);
        // 12,000 ticks is ten minutes at 20 ticks per second; the display is also non-persistent,
        // so it is not saved with the chunk if it unloads first.
        plugin.getServer().getScheduler().runTaskLater(plugin, display::remove, 12_000L);
    }
    
    /**
     * A plain disconnect always counts, and a timeout counts unless the config turns it off. Kicks
     * and any other reason never count.
     */
    private boolean isVoluntaryQuit(PlayerQuitEvent event) {
        if (plugin.getServer().isStopping()) return false; // Graceful shutdown: never punish.
        return switch (event.getReason()) {
            case DISCONNECTED -> true;
            case TIMED_OUT -> plugin.getConfig().getBoolean("combat.combat-logout-counts-timeouts", true);
            default -> false;
        };
    }
    
    /**
     * Only harmful potions thrown by a player are checked; a blocked player gets intensity zero,
     * so the potion still affects everyone else.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPotionSplash(PotionSplashEvent event) {
        Player thrower = DamageUtil.fromEntity(event.getPotion());
        if (thrower == null || !DamageUtil.isHarmful(event.getPotion().getEffects())) return;
        for (LivingEntity live : event.getAffectedEntities()) {
            if (live instanceof Player victim && shouldBlockPotion(thrower, victim)) {
                event.setIntensity(victim, 0);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onLingeringCloud(AreaEffectCloudApplyEvent event) {
        AreaEffectCloud cloud = event.getEntity();
        Player thrower = DamageUtil.fromEntity(cloud);
        if (thrower == null) return;
        // The custom effects are copied into a new list so the base potion's effects can be added
        // without altering the cloud's own effect list.
        List<PotionEffect> effects = new ArrayList<>(cloud.getCustomEffects());
        if (cloud.getBasePotionType() != null) effects.addAll(cloud.getBasePotionType().getPotionEffects());
        if (!DamageUtil.isHarmful(effects)) return;
        // Removing a player from the affected set spares them only for this application, so the
        // check runs again each time the cloud applies.
        event.getAffectedEntities().removeIf(entity -> entity instanceof Player victim && shouldBlockPotion(thrower, victim));
    }

    /**
     * Returns true when the combat service blocks PvP between the two. It has side effects: an
     * enemy thrower loses newbie protection (outside the grace period) before the block check, and
     * an unblocked enemy pair is tagged, so call it once per victim per event.
     */
    private boolean shouldBlockPotion(Player thrower, Player victim) {
        if (thrower.equals(victim) || !plugin.getWorldService().isFactionWorld(victim.getWorld())) return false;
        CombatService combat = plugin.getCombatService();
        Faction tf = plugin.getFactionService().getFaction(thrower);
        Faction vf = plugin.getFactionService().getFaction(victim);
        boolean enemies = tf != null && vf != null && !tf.id().equalsIgnoreCase(vf.id());
        if (enemies && !combat.isServerGraceActive() && combat.isNewbieProtected(thrower)) {
            combat.breakProtection(thrower);
            thrower.sendMessage(Text.of(Colors.YELLOW + "You attacked an enemy, so your newbie protection ended."));
        }
        if (combat.isPvpBlocked(thrower, victim)) return true;
        if (enemies) combat.tag(thrower, victim);
        return false;
    }
}
