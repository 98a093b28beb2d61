// Stand-in for the Paper server: a 16x16 column of a stand-in world with its persistent data.
package standin;

import org.bukkit.Chunk;
import org.bukkit.entity.Entity;

public final class StandInChunk implements Chunk {
    private final StandInWorld world;
    private final int x, z;
    final StandInDataContainer data = new StandInDataContainer();
    boolean loaded;

    StandInChunk(StandInWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override
    public int getX() { return x; }
    @Override
    public int getZ() { return z; }
    @Override
    public StandInWorld getWorld() { return world; }
    @Override
    public boolean isLoaded() { return loaded; }
    /** Entities load together with the chunk here. */
    @Override
    public boolean isEntitiesLoaded() { return loaded; }

    /** Living entities, displays and the players standing in this chunk. */
    @Override
    public Entity[] getEntities() {
        return world.entitiesIn(x, z).toArray(Entity[]::new);
    }

    @Override
    public StandInDataContainer getPersistentDataContainer() { return data; }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInChunk that && that.world == world && that.x == x && that.z == z;
    }

    @Override
    public int hashCode() { return 31 * (31 * world.getName().hashCode() + x) + z; }

    @Override
    public String toString() { return "Chunk{" + world.getName() + " " + x + "," + z + "}"; }
}
