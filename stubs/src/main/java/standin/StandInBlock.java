// Stand-in for the Paper server: a block position in a stand-in world, with its state (containers) and data (respawn anchors).
package standin;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.RespawnAnchor;
import org.bukkit.inventory.Inventory;

public final class StandInBlock implements Block {
    private final StandInWorld world;
    /**
     * Multiverse-Inventories and Multiverse-NetherPortals only get a data folder here; none of
     * their commands or behaviour is imitated.
     */
    private final int x, y, z;

    StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public StandInWorld getWorld() { return world; }
    @Override
    public int getX() { return x; }
    @Override
    public int getY() { return y; }
    @Override
    public int getZ() { return z; }
    @Override
    public Location getLocation() { return new Location(world, x, y, z); }
    @Override
    public StandInChunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }
    @Override
    public Material getType() { return world.typeAt(x, y, z); }

    @Override
    public void setType(Material type) { setType(type, true); }

    /**
     * applyPhysics is ignored, so no neighbour updates happen either way; in Bukkit true also
     * triggers physics on the surrounding blocks.
     */
    @Override
    public void setType(Material type, boolean applyPhysics) { world.setType(x, y, z, type); }

    /** Respawn anchors answer RespawnAnchor (a copy of their charges); other blocks a plain data. */
    @Override
    public BlockData getBlockData() {
        Material type = getType();
        return type == Material.RESPAWN_ANCHOR ? new AnchorData(world.anchorCharges(x, y, z)) : new PlainData(type);
    }

    @Override
    public BlockState getState(boolean useSnapshot) {
        // useSnapshot is ignored and both values give the same state; in Paper it decides whether
        // the state copies the block entity's data.
        return StandInWorld.containerSize(getType()) > 0 ? new ContainerState(this) : new PlainState(this);
    }

    @Override
    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    /** The type in words, as the client names it ("Respawn Anchor"). */
    String getName() {
        StringBuilder name = new StringBuilder();
        for (String word : getType().name().toLowerCase(java.util.Locale.ROOT).split("_")) {
            if (!name.isEmpty()) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInBlock that && that.world == world && that.x == x && that.y == y && that.z == z;
    }

    @Override
    public int hashCode() { return Objects.hash(world.getName(), x, y, z); }

    @Override
    public String toString() { return "Block{" + world.getName() + " " + x + "," + y + "," + z + "=" + getType() + "}"; }

    record PlainData(Material material) implements BlockData {
    }

    static final class AnchorData implements RespawnAnchor {
        private int charges;
        AnchorData(int charges) { this.charges = charges; }
        @Override
        public int getCharges() { return charges; }
    }

    static class PlainState implements BlockState {
        final StandInBlock block;
        PlainState(StandInBlock block) { this.block = block; }
        public StandInBlock getBlock() { return block; }
    }

    /** A container's state; its inventory is the block's own (live) inventory. */
    static final class ContainerState extends PlainState implements Container {
        ContainerState(StandInBlock block) { super(block); }
        @Override
        public Inventory getInventory() { return block.world.containerInventory(block.x, block.y, block.z, this); }
    }
}
