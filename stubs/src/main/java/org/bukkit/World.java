// Stand-in for Paper's API (org.bukkit): only the members Pylon Wars calls.
package org.bukkit;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();
    UUID getUID();
    Environment getEnvironment();
    Location getSpawnLocation();
    List<Player> getPlayers();
    int getMinHeight();
    int getMaxHeight();
    WorldBorder getWorldBorder();
    Block getBlockAt(int x, int y, int z);
    Block getHighestBlockAt(int x, int z, HeightMap heightMap);
    boolean isChunkLoaded(int x, int z);
    Chunk getChunkAt(int x, int z);
    <T extends Entity> T spawn(Location location, Class<T> clazz);
    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function);
    Item dropItemNaturally(Location location, ItemStack item);
    void playSound(Location location, Sound sound, float volume, float pitch);
    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);

    /**
     * Bukkit's enum also has a CUSTOM constant, which this stub lacks.
     */
    enum Environment {
        NORMAL,
        NETHER,
        THE_END
    }
}
