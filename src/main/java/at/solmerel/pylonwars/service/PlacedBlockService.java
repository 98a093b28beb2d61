/*
 * Flags individual blocks in their chunk's persistent data under a key built from the block's
 * position inside that chunk. mark sets a byte, isPlaced tests for it and unmark removes it.
 * TRACKED lists the materials the flag applies to: every entry in ORES plus melon and pumpkin.
 */
package at.solmerel.pylonwars.service;

import at.solmerel.pylonwars.PylonWarsPlugin;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class PlacedBlockService {
    public static final Set<Material> ORES = EnumSet.of(
            Material.COAL_ORE, Material.DEEPSLATE_COAL_ORE, Material.COPPER_ORE, Material.DEEPSLATE_COPPER_ORE,
            Material.IRON_ORE, Material.DEEPSLATE_IRON_ORE, Material.GOLD_ORE, Material.DEEPSLATE_GOLD_ORE,
            Material.NETHER_GOLD_ORE, Material.REDSTONE_ORE, Material.DEEPSLATE_REDSTONE_ORE, Material.LAPIS_ORE,
            Material.DEEPSLATE_LAPIS_ORE, Material.EMERALD_ORE, Material.DEEPSLATE_EMERALD_ORE, Material.DIAMOND_ORE,
            Material.DEEPSLATE_DIAMOND_ORE, Material.NETHER_QUARTZ_ORE, Material.ANCIENT_DEBRIS);
    public static final Set<Material> TRACKED;
    static {
        // Copying ORES leaves the ore set itself unchanged while TRACKED adds the two crop blocks.
        EnumSet<Material> tracked = EnumSet.copyOf(ORES);
        tracked.add(Material.MELON);
        tracked.add(Material.PUMPKIN);
        TRACKED = tracked;
    }
    private final PylonWarsPlugin plugin;
    public PlacedBlockService(PylonWarsPlugin plugin) { this.plugin = plugin; }
    public boolean isTrackedType(Material material) { return TRACKED.contains(material); }
    public void mark(Block block) { container(block).set(key(block), PersistentDataType.BYTE, (byte) 1); }
    public boolean isPlaced(Block block) { return container(block).has(key(block), PersistentDataType.BYTE); }
    public void unmark(Block block) {
        PersistentDataContainer data = container(block);
        NamespacedKey key = key(block);
        // The entry is removed only when a byte entry exists under the key.
        if (data.has(key, PersistentDataType.BYTE)) data.remove(key);
    }
    private PersistentDataContainer container(Block block) { return block.getChunk().getPersistentDataContainer(); }
    private NamespacedKey key(Block block) {
        // X and Z are masked to 0-15 so the key is relative to the chunk: x=-1 gives 15 and x=33
        // gives 1. Y stays absolute and may be negative, as in placed_15_-12_1.
        return new NamespacedKey(plugin, "placed_" + (block.getX() & 15) + "_" + block.getY() + "_" + (block.getZ() & 15));
    }
}
