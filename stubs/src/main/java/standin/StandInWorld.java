// Stand-in for the Paper server: a flat world (ground up to y=64) keeping changed blocks, block states, chunks and entities; saved under DIR/<name>/.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Models a flat world in memory: bedrock at the bottom, one ground material up to y=64, and a map
 * holding only the blocks that differ from it. Container inventories, anchor charges, chunk data
 * and entities are kept beside that map. The constructor reads the world.txt lines back into these
 * maps, and save writes them out again. Nothing advances unless tick is called.
 */
public final class StandInWorld implements World {
    static final int MIN_HEIGHT = -64, MAX_HEIGHT = 320, GROUND = 64;
    private static final String FILE = "world.txt";

    record Pos(int x, int y, int z) {}

    final StandInServer server;
    private final String name;
    private final Environment environment;
    private final long seed;
    private final UUID uid;
    private final Path folder;
    private final Map<Pos, Material> changed = new HashMap<>();
    private final Map<Pos, StandInInventory> containers = new HashMap<>();
    private final Map<Pos, Integer> anchors = new HashMap<>();
    private final Map<Long, StandInChunk> chunks = new HashMap<>();
    final List<StandInEntity> entities = new ArrayList<>();
    /**
     * A fixed check against the default ±29,999,984 on x and z. Paper's border can be moved and
     * resized.
     */
    private final WorldBorder border = location -> Math.abs(location.getX()) < 29_999_984 && Math.abs(location.getZ()) < 29_999_984;

    public StandInWorld(StandInServer server, WorldCreator creator) {
        this.server = server;
        this.name = creator.name();
        this.environment = creator.environment();
        // The UID is derived from the name, so it is the same on every run. Paper gives a new
        // world a random UID and stores it in the world's folder.
        this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(StandardCharsets.UTF_8));
        this.folder = server.dir().resolve(name);
        long seed = creator.seed();
        try {
            Files.createDirectories(folder);
            Path file = folder.resolve(FILE);
            if (Files.exists(file)) for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (line.startsWith("seed ")) seed = Long.parseLong(line.substring(5).trim());
                else if (!line.isBlank()) load(line.split(" ", 6));
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        this.seed = seed;
    }

    public static boolean exists(Path dir, String name) { return Files.isDirectory(dir.resolve(name)); }

    private void load(String[] part) {
        switch (part[0]) {
            case "block" -> changed.put(pos(part, 1), Material.valueOf(part[4]));
            case "anchor" -> anchors.put(pos(part, 1), Integer.parseInt(part[4]));
            case "slot" -> containerInventory(Integer.parseInt(part[1]), Integer.parseInt(part[2]), Integer.parseInt(part[3]), null)
                    .slots[Integer.parseInt(part[4])] = new StandInUnsafe().deserializeItem(Base64.getDecoder().decode(part[5]));
            case "chunk" -> chunk(Integer.parseInt(part[1]), Integer.parseInt(part[2]), false).data.decode(part[3] + " " + part[4] + " " + part[5]);
            default -> { }
        }
    }

    private static Pos pos(String[] part, int from) {
        return new Pos(Integer.parseInt(part[from]), Integer.parseInt(part[from + 1]), Integer.parseInt(part[from + 2]));
    }

    /** Writes the changed blocks, their states and the chunks' persistent data. */
    public void save() {
        List<String> lines = new ArrayList<>();
        lines.add("seed " + seed);
        changed.forEach((p, type) -> lines.add("block " + p.x() + " " + p.y() + " " + p.z() + " " + type.name()));
        anchors.forEach((p, charges) -> lines.add("anchor " + p.x() + " " + p.y() + " " + p.z() + " " + charges));
        containers.forEach((p, inventory) -> {
            for (int slot = 0; slot < inventory.getSize(); slot++) {
                ItemStack item = inventory.getItem(slot);
                if (item != null) lines.add("slot " + p.x() + " " + p.y() + " " + p.z() + " " + slot + " "
                        + Base64.getEncoder().encodeToString(new StandInUnsafe().serializeItem(item)));
            }
        });
        for (StandInChunk chunk : chunks.values()) {
            for (Map.Entry<NamespacedKey, Object> entry : chunk.data.values.entrySet()) {
                lines.add("chunk " + chunk.getX() + " " + chunk.getZ() + " " + StandInDataContainer.encode(entry.getKey(), entry.getValue()));
            }
        }
        try {
            Files.createDirectories(folder);
            Files.write(folder.resolve(FILE), lines, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** One tick: potion effects, fire and other per-tick state of entities and players; removes dead entities. */
    public void tick() {
        for (StandInEntity entity : List.copyOf(entities)) if (entity.isValid()) entity.tick();
        for (Player player : getPlayers()) ((StandInPlayer) player).tick();
        entities.removeIf(entity -> !entity.isValid());
    }

    @Override
    public String getName() { return name; }
    @Override
    public UUID getUID() { return uid; }
    @Override
    public Environment getEnvironment() { return environment; }
    /**
     * The spawn is always 0.5, 65, 0.5, whereas Paper keeps a spawn that can be set.
     */
    @Override
    public Location getSpawnLocation() { return new Location(this, 0.5, GROUND + 1, 0.5); }
    @Override
    public int getMinHeight() { return MIN_HEIGHT; }
    @Override
    public int getMaxHeight() { return MAX_HEIGHT; }
    @Override
    public WorldBorder getWorldBorder() { return border; }

    @Override
    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Player player : server.getOnlinePlayers()) if (player.getWorld() == this) players.add(player);
        return players;
    }

    // Blocks

    private Material ground(int y) {
        if (y < MIN_HEIGHT || y > GROUND) return Material.AIR;
        if (y == MIN_HEIGHT) return Material.BEDROCK;
        return switch (environment) {
            case NETHER -> Material.NETHERRACK;
            case THE_END -> Material.END_STONE;
            default -> Material.GRASS_BLOCK;
        };
    }

    Material typeAt(int x, int y, int z) {
        Material type = changed.get(new Pos(x, y, z));
        return type != null ? type : ground(y);
    }

    void setType(int x, int y, int z, Material type) {
        if (y < MIN_HEIGHT || y >= MAX_HEIGHT || !type.isBlock()) return;
        chunk(x >> 4, z >> 4, true);
        Pos pos = new Pos(x, y, z);
        if (typeAt(x, y, z) != type) {
            containers.remove(pos);
            anchors.remove(pos);
        }
        if (type == ground(y)) changed.remove(pos);
        else changed.put(pos, type);
    }

    static int containerSize(Material type) {
        return switch (type) {
            case CHEST, BARREL -> 27;
            case HOPPER -> 5;
            case FURNACE -> 3;
            default -> 0;
        };
    }

    StandInInventory containerInventory(int x, int y, int z, StandInBlock.ContainerState state) {
        Pos pos = new Pos(x, y, z);
        StandInInventory inventory = containers.get(pos);
        if (inventory == null) {
            Material type = typeAt(x, y, z);
            StandInBlock.ContainerState holder = state != null ? state : new StandInBlock.ContainerState(new StandInBlock(this, x, y, z));
            inventory = new StandInInventory(holder, containerSize(type), net.kyori.adventure.text.Component.text(holder.getBlock().getName()));
            containers.put(pos, inventory);
        }
        return inventory;
    }

    int anchorCharges(int x, int y, int z) { return anchors.getOrDefault(new Pos(x, y, z), 0); }

    void setAnchorCharges(int x, int y, int z, int charges) {
        if (charges <= 0) anchors.remove(new Pos(x, y, z));
        else anchors.put(new Pos(x, y, z), charges);
    }

    @Override
    public StandInBlock getBlockAt(int x, int y, int z) {
        chunk(x >> 4, z >> 4, true);
        return new StandInBlock(this, x, y, z);
    }

    /** The highest block that blocks motion (solid or fluid). */
    @Override
    public StandInBlock getHighestBlockAt(int x, int z, HeightMap heightMap) {
        // The height map argument is ignored, unlike Paper, where it chooses which blocks count.
        return getBlockAt(x, getHighestBlockYAt(x, z), z);
    }

    public int getHighestBlockYAt(int x, int z) {
        int top = GROUND;
        for (Pos pos : changed.keySet()) if (pos.x() == x && pos.z() == z) top = Math.max(top, pos.y());
        for (int y = top; y > MIN_HEIGHT; y--) {
            Material type = typeAt(x, y, z);
            if (type.isSolid() || type == Material.WATER || type == Material.LAVA) return y;
        }
        return MIN_HEIGHT;
    }

    // Chunks

    private StandInChunk chunk(int x, int z, boolean load) {
        StandInChunk chunk = chunks.computeIfAbsent(((long) x << 32) ^ (z & 0xffffffffL), key -> new StandInChunk(this, x, z));
        if (load && !chunk.loaded) {
            chunk.loaded = true;
            server.getPluginManager().callEvent(new EntitiesLoadEvent(chunk));
        }
        return chunk;
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        StandInChunk chunk = chunks.get(((long) x << 32) ^ (z & 0xffffffffL));
        return chunk != null && chunk.loaded;
    }

    @Override
    public StandInChunk getChunkAt(int x, int z) { return chunk(x, z, true); }

    /** Loads the chunks within two chunks of the location, as a player nearby does. */
    void loadAround(Location location) {
        int cx = location.getBlockX() >> 4, cz = location.getBlockZ() >> 4;
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) chunk(cx + dx, cz + dz, true);
    }

    List<Entity> entitiesIn(int chunkX, int chunkZ) {
        List<Entity> result = new ArrayList<>();
        for (StandInEntity entity : entities) if (entity.isValid() && inChunk(entity.getLocation(), chunkX, chunkZ)) result.add(entity);
        for (Player player : getPlayers()) if (inChunk(player.getLocation(), chunkX, chunkZ)) result.add(player);
        return result;
    }

    private static boolean inChunk(Location location, int chunkX, int chunkZ) {
        return location.getBlockX() >> 4 == chunkX && location.getBlockZ() >> 4 == chunkZ;
    }

    // Entities

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz) { return spawn(location, clazz, null); }

    /** The function sees the entity before it is added, as on Paper; EntitySpawnEvent may cancel it. */
    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        T entity = clazz.cast(StandInEntity.create(clazz, this, location));
        if (function != null) function.accept(entity);
        add((StandInEntity) entity);
        return entity;
    }

    StandInEntity spawn(Location location, EntityType type) {
        StandInEntity entity = StandInEntity.create(type, this, location);
        add(entity);
        return entity;
    }

    private void add(StandInEntity entity) {
        getChunkAt(entity.getLocation().getBlockX() >> 4, entity.getLocation().getBlockZ() >> 4);
        EntitySpawnEvent event = new EntitySpawnEvent(entity);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) entity.remove();
        else entities.add(entity);
    }

    /** An entity's explosion (TNT, an End Crystal), caused by the given entity. */
    void explode(StandInEntity source, Entity causing, double power) {
        blast(source.getLocation(), source, causing, null, power);
    }

    /** A block's explosion (a bed, a respawn anchor), centred on the block. */
    void explode(StandInBlock block, double power) {
        blast(block.getLocation().add(0.5, 0.5, 0.5), null, null, block, power);
    }

    /**
     * An explosion, as vanilla's: each living thing within twice the power takes
     * ((1 - d)^2 + (1 - d)) / 2 * 14 * power + 1 damage (d = distance / (2 * power)), from an
     * exploding entity as an EntityDamageByEntityEvent of cause ENTITY_EXPLOSION caused by the given
     * entity, from a block as BLOCK_EXPLOSION, and item frames there break; then EntityExplodeEvent
     * (or BlockExplodeEvent) lists the blocks within the power (not air, fluid or bedrock), and
     * unless it is cancelled those left in the list become air.
     */
    private void blast(Location centre, StandInEntity source, Entity causing, Block exploding, double power) {
        // Every entity in range is treated as fully exposed, and below every block within the
        // sphere is listed whatever its blast resistance. Vanilla traces rays for both of these.
        for (Entity entity : getEntities()) {
            double impact = 1 - entity.getLocation().distance(centre) / (2 * power), damage = (impact * impact + impact) / 2 * 14 * power + 1;
            if (impact <= 0) continue;
            if (entity instanceof StandInEntity.Frame frame) frame.blast(source);
            else if (entity instanceof StandInLivingEntity living) living.damage(source == null
                    ? new EntityDamageEvent(living, EntityDamageEvent.DamageCause.BLOCK_EXPLOSION, new StandInLivingEntity.Source(null), damage)
                    : new EntityDamageByEntityEvent(source, living, EntityDamageEvent.DamageCause.ENTITY_EXPLOSION, new StandInLivingEntity.Source(causing), damage));
        }
        List<Block> blocks = new ArrayList<>();
        int r = (int) Math.ceil(power);
        for (int x = -r; x <= r; x++) for (int y = -r; y <= r; y++) for (int z = -r; z <= r; z++) {
            StandInBlock block = getBlockAt(centre.getBlockX() + x, centre.getBlockY() + y, centre.getBlockZ() + z);
            Material type = block.getType();
            if (!type.isAir() && type != Material.BEDROCK && type != Material.WATER && type != Material.LAVA
                    && block.getLocation().add(0.5, 0.5, 0.5).distance(centre) <= power) blocks.add(block);
        }
        Cancellable event = source == null ? new BlockExplodeEvent(exploding, blocks) : new EntityExplodeEvent(source, blocks);
        server.getPluginManager().callEvent((Event) event);
        if (!event.isCancelled()) for (Block block : blocks) block.setType(Material.AIR);
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        // The item lands at a fixed +0.5 offset with no random scatter or velocity, unlike Paper.
        StandInEntity.DroppedItem dropped = (StandInEntity.DroppedItem) StandInEntity.create(Item.class, this, location.clone().add(0.5, 0.5, 0.5));
        dropped.stack = item.clone();
        add(dropped);
        return dropped;
    }

    public List<Entity> getEntities() {
        List<Entity> result = new ArrayList<>(getPlayers());
        for (StandInEntity entity : entities) if (entity.isValid()) result.add(entity);
        return result;
    }

    /**
     * This does nothing, and neither does spawnParticle below; on Paper both are sent to players
     * nearby.
     */
    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) { }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) { }

    @Override
    public String toString() { return "StandInWorld{" + name + "}"; }
}
