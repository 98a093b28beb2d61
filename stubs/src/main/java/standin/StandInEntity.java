// Stand-in for the Paper server: the entity base (location, tags, removal) and the non-living kinds (displays, dropped items).
package standin;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

public class StandInEntity implements Entity {
    private final UUID id;
    private final EntityType type;
    Location location;
    private final Set<String> tags = new LinkedHashSet<>();
    boolean removed;
    int fireTicks;
    boolean invulnerable, glowing, persistent = true;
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
        throw new IllegalArgumentException("The stand-in server cannot spawn " + clazz.getSimpleName());
    }

    static StandInEntity create(EntityType type, StandInWorld world, Location location) {
        Location at = new Location(world, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        return switch (type) {
            case ITEM_DISPLAY -> new ItemDisplayEntity(at);
            case TEXT_DISPLAY -> new TextDisplayEntity(at);
            case ITEM -> new DroppedItem(at);
            case PLAYER, ARROW, POTION, TNT, END_CRYSTAL, AREA_EFFECT_CLOUD -> throw new IllegalArgumentException("The stand-in server cannot spawn " + type);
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
        double half = this instanceof LivingEntity ? 0.3 : 0.25, height = this instanceof LivingEntity ? 1.8 : 0.5;
        return new BoundingBox(location.getX() - half, location.getY(), location.getZ() - half, location.getX() + half, location.getY() + height, location.getZ() + half);
    }

    /** Moves the entity; players override this with their teleport events. */
    public boolean teleport(Location destination) {
        if (removed || destination.getWorld() == null) return false;
        location = destination.clone();
        getWorld().getChunkAt(location.getBlockX() >> 4, location.getBlockZ() >> 4);
        return true;
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location location) {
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
    @Override
    public void setInvulnerable(boolean flag) { invulnerable = flag; }
    @Override
    public void setGlowing(boolean flag) { glowing = flag; }
    @Override
    public void setPersistent(boolean persistent) { this.persistent = persistent; }
    @Override
    public Set<String> getScoreboardTags() { return tags; }
    @Override
    public boolean addScoreboardTag(String tag) { return tags.add(tag); }
    @Override
    public EntityDamageEvent getLastDamageCause() { return lastDamageCause; }

    /** The type's name in lower case words ("Item Display"), as an unnamed entity answers. */
    @Override
    public String getName() {
        StringBuilder name = new StringBuilder();
        for (String word : type.name().toLowerCase(Locale.ROOT).split("_")) {
            if (!name.isEmpty()) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }

    @Override
    public boolean hasPermission(String name) { return false; }

    void tick() { }

    /** The text the console's `entities` line shows: display text or item, dropped item. */
    String describe() { return ""; }

    @Override
    public String toString() { return getClass().getSimpleName() + "{" + type + " " + id + "}"; }

    static class Display extends StandInEntity implements org.bukkit.entity.Display {
        Billboard billboard = Billboard.FIXED;
        Display(EntityType type, Location location) { super(type, location, UUID.randomUUID()); }
        @Override
        public void setBillboard(Billboard billboard) { this.billboard = billboard; }
    }

    static final class ItemDisplayEntity extends Display implements ItemDisplay {
        ItemStack item;
        ItemDisplayTransform transform = ItemDisplayTransform.FIXED;

        ItemDisplayEntity(Location location) { super(EntityType.ITEM_DISPLAY, location); }
        @Override
        public void setItemStack(ItemStack item) { this.item = item == null ? null : item.clone(); }
        @Override
        public void setItemDisplayTransform(ItemDisplayTransform transform) { this.transform = transform; }
        @Override
        String describe() { return item == null ? "" : item.getType().name(); }
    }

    static final class TextDisplayEntity extends Display implements TextDisplay {
        Component text;
        boolean seeThrough, shadowed;

        TextDisplayEntity(Location location) { super(EntityType.TEXT_DISPLAY, location); }
        @Override
        public void text(Component text) { this.text = text; }
        @Override
        public void setSeeThrough(boolean seeThrough) { this.seeThrough = seeThrough; }
        @Override
        public void setShadowed(boolean shadowed) { this.shadowed = shadowed; }
        @Override
        String describe() { return text == null ? "" : StandInPlayer.plain(text); }
    }

    static final class DroppedItem extends StandInEntity implements Item {
        ItemStack stack;
        DroppedItem(Location location) { super(EntityType.ITEM, location, UUID.randomUUID()); }
        @Override
        String describe() { return stack == null ? "" : stack.getType().name() + " x" + stack.getAmount(); }
    }
}
