/*
 * Works out which player stands behind a damage event and whether a set of potion effects includes
 * a harmful one. resolveAttacker passes the damage source's causing entity to fromEntity first,
 * then the direct damager. fromEntity traces projectiles, effect clouds, primed TNT and tamed
 * animals back to a Player. The helpers are static and keep no state.
 */
package at.solmerel.pylonwars.util;

import java.util.Collection;
import java.util.Set;

import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Tameable;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class DamageUtil {

    /**
     * An immutable fixed set. isHarmful only tests membership in it.
     */
    private static final Set<PotionEffectType> HARMFUL = Set.of(
            PotionEffectType.POISON,
            PotionEffectType.WITHER,
            PotionEffectType.INSTANT_DAMAGE,
            PotionEffectType.SLOWNESS,
            PotionEffectType.WEAKNESS,
            PotionEffectType.BLINDNESS,
            PotionEffectType.NAUSEA,
            PotionEffectType.MINING_FATIGUE,
            PotionEffectType.HUNGER,
            PotionEffectType.LEVITATION,
            PotionEffectType.DARKNESS,
            PotionEffectType.GLOWING,
            PotionEffectType.INFESTED,
            PotionEffectType.OOZING,
            PotionEffectType.WEAVING,
            PotionEffectType.WIND_CHARGED
    );

    private DamageUtil() {
    }

    /**
     * Returns null when neither entity leads back to a player.
     */
    public static Player resolveAttacker(EntityDamageByEntityEvent event) {
        Player causing = fromEntity(event.getDamageSource().getCausingEntity());
        if (causing != null) return causing;
        return fromEntity(event.getDamager());
    }

    /**
     * Unwraps only one level, so an arrow shot by a non-player shooter yields null.
     */
    public static Player fromEntity(Entity entity) {
        if (entity == null) return null;
        if (entity instanceof Player p) return p;
        if (entity instanceof Projectile proj && proj.getShooter() instanceof Player p) return p;
        if (entity instanceof AreaEffectCloud cloud && cloud.getSource() instanceof Player p) return p;
        if (entity instanceof TNTPrimed tnt && tnt.getSource() instanceof Player p) return p;
        // Owners that are not Player instances fall through to null.
        if (entity instanceof Tameable tameable && tameable.isTamed() && tameable.getOwner() instanceof Player p) return p;
        return null;
    }

    /**
     * A null or empty collection gives false. The loop returns true at the first effect whose type
     * is in the set.
     */
    public static boolean isHarmful(Collection<PotionEffect> effects) {
        if (effects == null) return false;
        for (PotionEffect effect : effects) {
            if (HARMFUL.contains(effect.getType())) return true;
        }
        return false;
    }
}
