// Stand-in for the Paper server: living entities (health, damage, death, potion effects, fire, line of sight) and the mobs the console kills.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public abstract class StandInLivingEntity extends StandInEntity implements LivingEntity {
    /** Ticks after a player's hit during which a death still counts as theirs. */
    private static final int KILL_CREDIT_TICKS = 100;
    double health = 20.0, maxHealth = 20.0;
    boolean dead;
    final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private Player killer;
    private long killerTick;

    StandInLivingEntity(EntityType type, Location location, UUID id) { super(type, location, id); }

    StandInServer server() { return getWorld().server; }

    @Override
    public double getHealth() { return health; }

    /** Setting 0 kills, as on Paper. */
    @Override
    public void setHealth(double health) {
        if (health < 0 || health > maxHealth) throw new IllegalArgumentException("Health must be between 0 and " + maxHealth + ", but was " + health);
        if (dead) return;
        this.health = health;
        if (health <= 0) die();
    }

    @Override
    public boolean isDead() { return dead || removed; }

    @Override
    public Player getKiller() {
        return killer != null && server().currentTick() - killerTick <= KILL_CREDIT_TICKS ? killer : null;
    }

    /** Fires the damage event and, unless it is cancelled, takes the damage (dying at 0). */
    public boolean damage(EntityDamageEvent event) {
        if (isDead()) return false;
        server().getPluginManager().callEvent(event);
        if (event.isCancelled() || isDead()) return false;
        lastDamageCause = event;
        Player attacker = attacker(event);
        if (attacker != null && attacker != this) {
            killer = attacker;
            killerTick = server().currentTick();
        }
        // The whole event damage comes off health here, with no armour, Resistance, absorption or
        // no-damage ticks between hits, all of which vanilla applies.
        setHealth(Math.max(0.0, health - event.getDamage()));
        return true;
    }

    /** The player behind a hit: the source's causing entity, else the direct damager. */
    static Player attacker(EntityDamageEvent event) {
        Entity causing = event.getDamageSource() == null ? null : event.getDamageSource().getCausingEntity();
        if (causing instanceof Player player) return player;
        return event instanceof EntityDamageByEntityEvent byEntity && byEntity.getDamager() instanceof Player player ? player : null;
    }

    /** A mob's death: EntityDeathEvent, then it is gone. Players override this. */
    void die() {
        dead = true;
        // A mob drops no loot or experience here, unlike a vanilla death.
        server().getPluginManager().callEvent(new EntityDeathEvent(this));
        remove();
    }

    /** Forgets the last attacker and restores health, for a respawn. */
    void revive() {
        dead = false;
        health = maxHealth;
        fireTicks = 0;
        effects.clear();
        killer = null;
        lastDamageCause = null;
    }

    // Potion effects: a stronger, or equally strong but longer, effect replaces the current one.

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        PotionEffect current = effects.get(effect.getType());
        // A weaker effect is refused here. Vanilla keeps a weaker but longer one hidden and
        // resumes it when the stronger one ends.
        if (current != null && (effect.getAmplifier() < current.getAmplifier()
                || effect.getAmplifier() == current.getAmplifier() && effect.getDuration() <= current.getDuration())) return false;
        effects.put(effect.getType(), effect);
        return true;
    }

    public Collection<PotionEffect> getActivePotionEffects() { return List.copyOf(effects.values()); }
    public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }

    /** Counts effect durations down (Regeneration heals as in vanilla) and burns: 1 damage each second on fire. */
    @Override
    void tick() {
        if (isDead()) return;
        // Only Regeneration and fire act here. Poison, Wither and the other effects just count
        // down, with none of their vanilla effects.
        for (PotionEffect effect : new ArrayList<>(effects.values())) {
            if (effect.getType() == PotionEffectType.REGENERATION && effect.getDuration() % Math.max(1, 50 >> effect.getAmplifier()) == 0 && health < maxHealth) {
                health = Math.min(maxHealth, health + 1);
            }
            if (effect.getDuration() <= 1) effects.remove(effect.getType());
            else effects.put(effect.getType(), new PotionEffect(effect.getType(), effect.getDuration() - 1, effect.getAmplifier(),
                    effect.isAmbient(), effect.hasParticles(), effect.hasIcon()));
        }
        if (fireTicks > 0) {
            if (fireTicks % 20 == 0) damage(new EntityDamageEvent(this, EntityDamageEvent.DamageCause.FIRE_TICK, new Source(null), 1.0));
            fireTicks--;
        }
    }

    /**
     * Every living type, and a sneaking player too, gets an eye height of 1.62 here; Paper uses
     * each type's own eye height.
     */
    public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }

    /** Walks along the facing (yaw/pitch) from the eyes to the first block that is not air or a fluid. */
    @Override
    public Block getTargetBlockExact(int maxDistance) {
        Location eye = getEyeLocation();
        double yaw = Math.toRadians(eye.getYaw()), pitch = Math.toRadians(eye.getPitch());
        double dx = -Math.sin(yaw) * Math.cos(pitch), dy = -Math.sin(pitch), dz = Math.cos(yaw) * Math.cos(pitch);
        for (double distance = 0; distance <= maxDistance; distance += 0.05) {
            int x = (int) Math.floor(eye.getX() + dx * distance), y = (int) Math.floor(eye.getY() + dy * distance), z = (int) Math.floor(eye.getZ() + dz * distance);
            Material type = getWorld().typeAt(x, y, z);
            if (!type.isAir() && type != Material.WATER && type != Material.LAVA) return getWorld().getBlockAt(x, y, z);
        }
        return null;
    }

    /** Who caused a hit, as the plug-in reads it from a damage source. */
    record Source(Entity causing) implements DamageSource {
        @Override
        public Entity getCausingEntity() { return causing; }
    }

    /** A mob of any living type; hostile types are Monsters. */
    static class Mob extends StandInLivingEntity {
        Mob(EntityType type, Location location) { super(type, location, UUID.randomUUID()); }
    }

    static final class Hostile extends Mob implements Monster {
        Hostile(EntityType type, Location location) { super(type, location); }
    }

    private static final Set<EntityType> HOSTILE = Set.of(EntityType.ZOMBIE, EntityType.SKELETON, EntityType.CREEPER,
            EntityType.SPIDER, EntityType.ENDERMAN, EntityType.BLAZE, EntityType.WARDEN, EntityType.WITHER);

    static Mob mob(EntityType type, Location location) {
        // Only the listed types are Monsters here. Husk, Drowned, Witch and other types that Paper
        // makes Monsters come out as plain mobs.
        return HOSTILE.contains(type) ? new Hostile(type, location) : new Mob(type, location);
    }
}
