// Stand-in for the Paper server: the entity base (location, tags, removal) and the non-living kinds (displays, dropped items, item frames, primed TNT, end crystals, splash potions, lingering clouds).
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.TextDisplay;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.entity.AreaEffectCloudApplyEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.BoundingBox;

public class StandInEntity implements Entity {
    private final UUID id;
    private final EntityType type;
    Location location;
    private final Set<String> tags = new LinkedHashSet<>();
    boolean removed;
    int fireTicks;
    EntityDamageEvent lastDamageCause;

    StandInEntity(EntityType type, Location location, UUID id) {
        this.type = type;
        this.location = location.clone();
        this.id = id;
    }

    /** The stand-in class for an API entity class, placed at the location (not yet added to the world). */
    static StandInEntity create(Class<?> clazz, StandInWorld world, Location location) {
        Location at = new Location(world, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        if (clazz == ItemDisplay.class) return new ItemDisplayEntity(at);
        if (clazz == TextDisplay.class) return new TextDisplayEntity(at);
        if (clazz == Item.class) return new DroppedItem(at);
        if (clazz == TNTPrimed.class) return new PrimedTnt(at);
        if (clazz == EnderCrystal.class) return new Crystal(at);
        if (clazz == ThrownPotion.class) return new SplashPotion(at);
        if (clazz == AreaEffectCloud.class) return new Cloud(at);
        throw new IllegalArgumentException("The stand-in server cannot spawn " + clazz.getSimpleName());
    }

    static StandInEntity create(EntityType type, StandInWorld world, Location location) {
        Location at = new Location(world, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        return switch (type) {
            case ITEM_DISPLAY -> new ItemDisplayEntity(at);
            case TEXT_DISPLAY -> new TextDisplayEntity(at);
            case ITEM -> new DroppedItem(at);
            case ITEM_FRAME -> new Frame(at);
            case FALLING_BLOCK -> new StandInEntity(type, at, UUID.randomUUID());
            case TNT -> new PrimedTnt(at);
            case END_CRYSTAL -> new Crystal(at);
            case POTION -> new SplashPotion(at);
            case AREA_EFFECT_CLOUD -> new Cloud(at);
            case PLAYER, ARROW -> throw new IllegalArgumentException("The stand-in server cannot spawn " + type);
            default -> StandInLivingEntity.mob(type, at);
        };
    }

    @Override
    public UUID getUniqueId() { return id; }
    @Override
    public EntityType getType() { return type; }
    @Override
    public Location getLocation() { return location.clone(); }
    @Override
    public StandInWorld getWorld() { return (StandInWorld) location.getWorld(); }

    /** A 0.6 x 1.8 box around the feet for living things, a small one for the rest. */
    @Override
    public BoundingBox getBoundingBox() {
        // Bukkit sizes the box by each entity type's own dimensions; here every living kind gets
        // the same 0.6 x 1.8 box, whatever the mob.
        double half = this instanceof LivingEntity ? 0.3 : 0.25, height = this instanceof LivingEntity ? 1.8 : 0.5;
        return new BoundingBox(location.getX() - half, location.getY(), location.getZ() - half, location.getX() + half, location.getY() + height, location.getZ() + half);
    }

    /** Moves the entity, into the new world's entity list after a change of world; players override this with their teleport events. */
    public boolean teleport(Location destination) {
        if (removed || destination.getWorld() == null) return false;
        StandInWorld from = getWorld();
        location = destination.clone();
        if (from != getWorld() && from.entities.remove(this)) getWorld().entities.add(this);
        getWorld().getChunkAt(location.getBlockX() >> 4, location.getBlockZ() >> 4);
        return true;
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location location) {
        // The future is already complete when returned; in Paper it may complete later, once the
        // target chunk has loaded.
        return CompletableFuture.completedFuture(teleport(location));
    }

    @Override
    public boolean isValid() { return !removed && !isDead(); }
    @Override
    public boolean isDead() { return removed; }
    @Override
    public void remove() { removed = true; }
    public int getFireTicks() { return fireTicks; }
    @Override
    public void setFireTicks(int ticks) { fireTicks = ticks; }
    /**
     * setInvulnerable, setGlowing and setPersistent do nothing here, so the entity keeps none of
     * these flags, unlike Bukkit, which stores each one.
     */
    @Override
    public void setInvulnerable(boolean flag) { }
    @Override
    public void setGlowing(boolean flag) { }
    @Override
    public void setPersistent(boolean persistent) { }
    @Override
    public Set<String> getScoreboardTags() { return tags; }
    @Override
    public boolean addScoreboardTag(String tag) { return tags.add(tag); }
    @Override
    public EntityDamageEvent getLastDamageCause() { return lastDamageCause; }

    @Override
    public boolean hasPermission(String name) { return false; }

    void tick() { }

    /** The text the console's `entities` line shows: display text or item, dropped item. */
    String describe() { return ""; }

    @Override
    public String toString() { return getClass().getSimpleName() + "{" + type + " " + id + "}"; }

    static class Display extends StandInEntity implements org.bukkit.entity.Display {
        Display(EntityType type, Location location) { super(type, location, UUID.randomUUID()); }
        /**
         * Billboard, item display transform, see-through and shadow settings are all dropped by
         * these empty bodies; Bukkit stores them on the display.
         */
        @Override
        public void setBillboard(Billboard billboard) { }
    }

    static final class ItemDisplayEntity extends Display implements ItemDisplay {
        ItemStack item;

        ItemDisplayEntity(Location location) { super(EntityType.ITEM_DISPLAY, location); }
        @Override
        public void setItemStack(ItemStack item) { this.item = item == null ? null : item.clone(); }
        @Override
        public void setItemDisplayTransform(ItemDisplayTransform transform) { }
        @Override
        String describe() { return item == null ? "" : item.getType().name(); }
    }

    static final class TextDisplayEntity extends Display implements TextDisplay {
        Component text;

        TextDisplayEntity(Location location) { super(EntityType.TEXT_DISPLAY, location); }
        @Override
        public void text(Component text) { this.text = text; }
        @Override
        public void setSeeThrough(boolean seeThrough) { }
        @Override
        public void setShadowed(boolean shadowed) { }
        @Override
        String describe() { return text == null ? "" : StandInPlayer.plain(text); }
    }

    static final class DroppedItem extends StandInEntity implements Item {
        ItemStack stack;
        DroppedItem(Location location) { super(EntityType.ITEM, location, UUID.randomUUID()); }
        @Override
        String describe() { return stack == null ? "" : stack.getType().name() + " x" + stack.getAmount(); }
    }

    /** An item frame hanging in a block: an explosion that reaches it breaks it unless its HangingBreakEvent is cancelled. */
    static final class Frame extends StandInEntity implements Hanging {
        Frame(Location location) { super(EntityType.ITEM_FRAME, location, UUID.randomUUID()); }

        /** HangingBreakByEntityEvent when an entity exploded, else HangingBreakEvent; cause EXPLOSION. */
        void blast(Entity exploding) {
            HangingBreakEvent event = exploding == null ? new HangingBreakEvent(this, HangingBreakEvent.RemoveCause.EXPLOSION)
                    : new HangingBreakByEntityEvent(this, exploding, HangingBreakEvent.RemoveCause.EXPLOSION);
            getWorld().server.getPluginManager().callEvent(event);
            if (!event.isCancelled()) remove();
        }
    }

    /** Primed TNT: when its 80-tick fuse runs out it explodes with power 4, caused by its source. */
    public static final class PrimedTnt extends StandInEntity implements TNTPrimed {
        Entity source;
        int fuse = 80;

        PrimedTnt(Location location) { super(EntityType.TNT, location, UUID.randomUUID()); }
        @Override
        public Entity getSource() { return source; }
        @Override
        public void setSource(Entity source) { this.source = source; }
        @Override
        void tick() {
            if (--fuse > 0) return;
            remove();
            getWorld().explode(this, source, 4);
        }
    }

    /** An end crystal: damage that is not cancelled destroys it in a power-6 explosion caused by whoever dealt the damage. */
    public static final class Crystal extends StandInEntity implements EnderCrystal {
        Crystal(Location location) { super(EntityType.END_CRYSTAL, location, UUID.randomUUID()); }

        /** Fires the damage event (an EntityDamageByEntityEvent for a hit); unless it is cancelled, the crystal explodes. */
        public boolean damage(EntityDamageEvent event) {
            if (removed) return false;
            getWorld().server.getPluginManager().callEvent(event);
            if (event.isCancelled()) return false;
            remove();
            getWorld().explode(this, event.getDamageSource() == null ? null : event.getDamageSource().getCausingEntity(), 6);
            return true;
        }
    }

    /** What a thrown potion or a lingering cloud carries: the thrower, a base potion type and custom effects. */
    public abstract static class Brew extends StandInEntity {
        ProjectileSource source;
        PotionType base;
        final List<PotionEffect> custom = new ArrayList<>();

        Brew(EntityType type, Location location) { super(type, location, UUID.randomUUID()); }
        public ProjectileSource getSource() { return source; }
        public void setSource(ProjectileSource source) { this.source = source; }
        public PotionType getBasePotionType() { return base; }
        public void setBasePotionType(PotionType type) { base = type; }
        public List<PotionEffect> getCustomEffects() { return List.copyOf(custom); }

        /** The base type's effects, then the custom ones. */
        List<PotionEffect> effects() {
            List<PotionEffect> all = new ArrayList<>(base == null ? List.of() : base.getPotionEffects());
            all.addAll(custom);
            return all;
        }

        /** The living things (players too) closer than the radius, with their distance. */
        Map<LivingEntity, Double> near(double radius) {
            Map<LivingEntity, Double> found = new LinkedHashMap<>();
            for (Entity entity : getWorld().getEntities()) {
                double distance = entity.getLocation().distance(location);
                if (entity instanceof StandInLivingEntity living && !living.isDead() && distance < radius) found.put(living, distance);
            }
            return found;
        }

        /** Gives each effect, its duration scaled by the factor, unless that leaves 20 ticks or less (instant effects are left out). */
        static void give(LivingEntity target, List<PotionEffect> effects, double factor) {
            for (PotionEffect effect : effects) {
                int ticks = (int) (effect.getDuration() * factor + 0.5);
                // Unlike the game, where a splash applies instant health or harm at once, those
                // effects with their 1-tick duration never pass this check, so they have no effect
                // here.
                if (ticks > 20) target.addPotionEffect(new PotionEffect(effect.getType(), ticks, effect.getAmplifier(), effect.isAmbient(), effect.hasParticles(), effect.hasIcon()));
            }
        }
    }

    /** A splash potion: it lands on its first tick and splashes the living things within 4 blocks (intensity 1 - distance / 4). */
    public static final class SplashPotion extends Brew implements ThrownPotion {
        SplashPotion(Location location) { super(EntityType.POTION, location); }
        @Override
        public ProjectileSource getShooter() { return source; }
        @Override
        public Collection<PotionEffect> getEffects() { return effects(); }
        @Override
        void tick() {
            remove();
            Map<LivingEntity, Double> affected = new LinkedHashMap<>();
            near(4).forEach((entity, distance) -> affected.put(entity, 1 - distance / 4));
            PotionSplashEvent event = new PotionSplashEvent(this, affected);
            getWorld().server.getPluginManager().callEvent(event);
            if (!event.isCancelled()) for (LivingEntity entity : event.getAffectedEntities()) give(entity, effects(), event.getIntensity(entity));
        }
    }

    /** A lingering cloud (radius 3, 600 ticks): every 20 ticks it gives a quarter of each effect's duration to the living things within it. */
    public static final class Cloud extends Brew implements AreaEffectCloud {
        int age;

        Cloud(Location location) { super(EntityType.AREA_EFFECT_CLOUD, location); }
        @Override
        void tick() {
            if (++age > 600) remove();
            if (age % 20 != 0 || removed) return;
            // The radius stays 3 for the cloud's whole life here; in the game a lingering cloud
            // shrinks over time and again each time it affects an entity.
            List<LivingEntity> targets = new ArrayList<>(near(3).keySet());
            AreaEffectCloudApplyEvent event = new AreaEffectCloudApplyEvent(this, targets);
            getWorld().server.getPluginManager().callEvent(event);
            if (!event.isCancelled()) for (LivingEntity entity : targets) give(entity, effects(), 0.25);
        }
    }
}
