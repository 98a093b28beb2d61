/*
 * Records which player is behind a hazard so damage can later be credited to them. It covers lava
 * placed or flowed, fire, TNT blocks, explosion trigger points, ender crystal hits and burning
 * victims. Block marks are keyed by world UUID and coordinates, entity marks by entity UUID, and
 * explosion triggers are kept as a list of locations searched by distance. Every lookup ignores
 * marks past their expiry time, and a repeating task deletes them once a minute.
 */
package at.solmerel.pylonwars.service;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.util.DamageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;

public final class HazardService {
    /**
     * Lifetimes in milliseconds: 30 minutes for lava, 5 minutes for fire, 6 hours for TNT, 5
     * seconds for explosion triggers and crystal hits, and 15 seconds for burning.
     */
    private static final long FLUID_TTL = 30L * 60L * 1000L;
    private static final long FIRE_TTL = 5L * 60L * 1000L;
    private static final long TNT_TTL = 6L * 60L * 60L * 1000L;
    private static final long EXPLOSION_TTL = 5000L;
    private static final long CRYSTAL_TTL = 5000L;
    private static final long BURN_TTL = 15000L;

    private final PylonWarsPlugin plugin;
    private final Map<BlockKey, Mark> lava = new HashMap<>();
    private final Map<BlockKey, Mark> fire = new HashMap<>();
    private final Map<BlockKey, Mark> tnt = new HashMap<>();
    private final Map<UUID, Mark> crystalHits = new HashMap<>();
    private final Map<UUID, Mark> burning = new HashMap<>();
    private final List<ExplosionMark> explosions = new ArrayList<>();

    public HazardService(PylonWarsPlugin plugin) {
        this.plugin = plugin;
        // Cleanup runs every 1200 ticks, about 60 seconds, with the first run after the same
        // delay.
        Bukkit.getScheduler().runTaskTimer(plugin, this::cleanup, 20L * 60, 20L * 60);
    }

    public void markLava(Block block, UUID player) {
        lava.put(BlockKey.of(block), new Mark(player, System.currentTimeMillis() + FLUID_TTL));
    }

    /**
     * The owner carries over only while the source mark is still valid. Each step gets a fresh
     * 30-minute expiry, so a long flow keeps crediting the original placer.
     */
    public void propagateLava(Block from, Block to) {
        Mark mark = valid(lava, BlockKey.of(from));
        if (mark != null) lava.put(BlockKey.of(to), new Mark(mark.player(), System.currentTimeMillis() + FLUID_TTL));
    }

    public void unmarkLava(Block block) { lava.remove(BlockKey.of(block)); }

    public void markFire(Block block, UUID player) {
        fire.put(BlockKey.of(block), new Mark(player, System.currentTimeMillis() + FIRE_TTL));
    }

    /**
     * Fire marks take precedence over lava marks on the same block. A null source gives null.
     */
    public UUID igniterOf(Block source) {
        if (source == null) return null;
        Mark mark = valid(fire, BlockKey.of(source));
        if (mark == null) mark = valid(lava, BlockKey.of(source));
        return mark == null ? null : mark.player();
    }

    public void markTnt(Block block, UUID player) {
        tnt.put(BlockKey.of(block), new Mark(player, System.currentTimeMillis() + TNT_TTL));
    }

    /**
     * Removes the mark even when it has expired, so each TNT block can credit its placer at most
     * once.
     */
    public UUID takeTnt(Block block) {
        Mark mark = tnt.remove(BlockKey.of(block));
        return mark == null || mark.expired(System.currentTimeMillis()) ? null : mark.player();
    }

    public void unmarkTnt(Block block) { tnt.remove(BlockKey.of(block)); }

    public void markExplosionTrigger(Location location, UUID player) {
        // The location is cloned so later changes to the caller's Location object cannot move the
        // mark.
        explosions.add(new ExplosionMark(location.clone(), player, System.currentTimeMillis() + EXPLOSION_TTL));
    }

    public void markCrystalHit(EnderCrystal crystal, UUID player) {
        crystalHits.put(crystal.getUniqueId(), new Mark(player, System.currentTimeMillis() + CRYSTAL_TTL));
    }

    public void markBurning(Player victim, UUID attacker) {
        burning.put(victim.getUniqueId(), new Mark(attacker, System.currentTimeMillis() + BURN_TTL));
    }

    public UUID lavaOwnerAround(Player player) { return ownerAround(lava, player); }
    public UUID fireOwnerAround(Player player) {
        // Fire near the player is checked before lava, matching igniterOf.
        UUID owner = ownerAround(fire, player);
        return owner != null ? owner : ownerAround(lava, player);
    }

    public UUID burnAttacker(Player player) {
        Mark mark = burning.get(player.getUniqueId());
        return mark == null || mark.expired(System.currentTimeMillis()) ? null : mark.player();
    }

    /**
     * Picks the nearest unexpired trigger in the same world within the radius, comparing squared
     * distances. With radius 4 the bound is 16; marks at squared distances 9 and 4 yield the one
     * at 4. Because of <=, a later mark at an equal distance replaces an earlier one. Expired
     * marks are skipped here but only removed by cleanup.
     */
    public UUID explosionTriggerNear(Location location, double radius) {
        long now = System.currentTimeMillis();
        ExplosionMark best = null;
        double bestDistance = radius * radius;
        for (ExplosionMark mark : explosions) {
            if (mark.expires() < now || mark.location().getWorld() != location.getWorld()) continue;
            double distance = mark.location().distanceSquared(location);
            if (distance <= bestDistance) {
                best = mark;
                bestDistance = distance;
            }
        }
        return best == null ? null : best.player();
    }

    /**
     * A player source found by DamageUtil wins. Otherwise only an ender crystal with an unexpired
     * hit mark is credited; any other entity gives null.
     */
    public UUID explosionResponsible(Entity source) {
        Player player = DamageUtil.fromEntity(source);
        if (player != null) return player.getUniqueId();
        if (source instanceof EnderCrystal crystal) {
            Mark mark = crystalHits.get(crystal.getUniqueId());
            return mark == null || mark.expired(System.currentTimeMillis()) ? null : mark.player();
        }
        return null;
    }

    /**
     * Scans every block cell overlapped by the player's box grown by 0.05 so blocks just touching
     * count. With minX 10.3 and maxX 10.97, the range becomes 10.25 to 11.02, so cells x=10 and
     * x=11 are checked. The first valid mark in x, y, z order is returned.
     */
    private UUID ownerAround(Map<BlockKey, Mark> marks, Player player) {
        if (marks.isEmpty()) return null;
        BoundingBox box = player.getBoundingBox().expand(0.05D);
        UUID world = player.getWorld().getUID();
        for (int x = (int) Math.floor(box.getMinX()); x <= (int) Math.floor(box.getMaxX()); x++) {
            for (int y = (int) Math.floor(box.getMinY()); y <= (int) Math.floor(box.getMaxY()); y++) {
                for (int z = (int) Math.floor(box.getMinZ()); z <= (int) Math.floor(box.getMaxZ()); z++) {
                    Mark mark = valid(marks, new BlockKey(world, x, y, z));
                    if (mark != null) return mark.player();
                }
            }
        }
        return null;
    }

    /**
     * Expired marks are treated as absent but left in the map for cleanup.
     */
    private Mark valid(Map<BlockKey, Mark> marks, BlockKey key) {
        Mark mark = marks.get(key);
        return mark == null || mark.expired(System.currentTimeMillis()) ? null : mark;
    }

    private void cleanup() {
        long now = System.currentTimeMillis();
        lava.values().removeIf(mark -> mark.expired(now));
        fire.values().removeIf(mark -> mark.expired(now));
        tnt.values().removeIf(mark -> mark.expired(now));
        crystalHits.values().removeIf(mark -> mark.expired(now));
        burning.values().removeIf(mark -> mark.expired(now));
        // Uses the same strict expires < now test as Mark.expired.
        for (Iterator<ExplosionMark> iterator = explosions.iterator(); iterator.hasNext();) {
            if (iterator.next().expires() < now) iterator.remove();
        }
    }

    /**
     * Stores the world's UUID with the coordinates, so equal positions in different worlds are
     * different keys.
     */
    private record BlockKey(UUID world, int x, int y, int z) {
        static BlockKey of(Block block) {
            return new BlockKey(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ());
        }
    }

    private record Mark(UUID player, long expires) {
        /**
         * A mark is still valid at exactly its expiry millisecond and counts as expired only after
         * it.
         */
        boolean expired(long now) { return expires < now; }
    }

    private record ExplosionMark(Location location, UUID player, long expires) {}
}
