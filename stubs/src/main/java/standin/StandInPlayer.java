// Stand-in for the Paper server: an online player (inventory, op, game mode, teleports, death and respawn, messages and titles, player data).
package standin;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.Yaml;

public final class StandInPlayer extends StandInLivingEntity implements Player {
    private final StandInServer server;
    private final String name;
    final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final Map<Statistic, Integer> statistics = new EnumMap<>(Statistic.class);
    private boolean op;
    private GameMode gameMode = GameMode.SURVIVAL;
    private Location respawnLocation;
    private Component playerListName;
    StandInInventory.View openView;

    /** The last player object of each UUID on the current server, so a player who rejoins during a run comes back as they left. */
    private static final Map<UUID, StandInPlayer> LAST = new HashMap<>();
    private static StandInServer lastServer;

    public StandInPlayer(StandInServer server, String name) {
        // Every player gets the offline-mode UUID built from the name; Paper uses that UUID only
        // when online mode is off.
        super(EntityType.PLAYER, server.getWorlds().getFirst().getSpawnLocation(),
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.server = server;
        this.name = name;
        if (lastServer != server) LAST.clear();
        lastServer = server;
        StandInPlayer previous = LAST.put(getUniqueId(), this);
        if (previous != null) restore(previous);
        else load();
        getWorld().loadAround(location);
    }

    private static Path dataFile(StandInServer server, UUID id) { return server.dir().resolve("playerdata").resolve(id + ".yml"); }

    /** Writes DIR/playerdata/UUID.yml (location, the 41 slots as item bytes in Base64, held slot, respawn point) for every player of this run. */
    static void saveAll(StandInServer server) throws IOException {
        if (lastServer != server) return;
        for (StandInPlayer player : LAST.values()) {
            // Saved as YAML beside the server here. Paper keeps player data as NBT in the main
            // world's playerdata folder, and stores health, effects and game mode as well.
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("name", player.name);
            data.put("location", point(player.location));
            data.put("held", player.inventory.heldSlot);
            Map<Integer, String> slots = new LinkedHashMap<>();
            for (int slot = 0; slot < player.inventory.getSize(); slot++) {
                ItemStack item = player.inventory.getItem(slot);
                if (item != null) slots.put(slot, Base64.getEncoder().encodeToString(new StandInUnsafe().serializeItem(item)));
            }
            data.put("slots", slots);
            if (player.respawnLocation != null && player.respawnLocation.getWorld() != null) data.put("respawn", point(player.respawnLocation));
            Files.createDirectories(dataFile(server, player.getUniqueId()).getParent());
            try (Writer writer = Files.newBufferedWriter(dataFile(server, player.getUniqueId()))) {
                new Yaml().dump(data, writer);
            }
        }
    }

    /** A player first seen this run gets their saved data back; a location in a world not loaded now is dropped. */
    @SuppressWarnings("unchecked")
    private void load() {
        Path file = dataFile(server, getUniqueId());
        if (!Files.exists(file)) return;
        Map<String, Object> data;
        try (Reader reader = Files.newBufferedReader(file)) {
            data = new Yaml().load(reader);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        if (data == null) return;
        Location saved = point(data.get("location"));
        if (saved != null) location = saved;
        ((Map<Integer, String>) data.getOrDefault("slots", Map.of())).forEach((slot, item) ->
                inventory.slots[slot] = new StandInUnsafe().deserializeItem(Base64.getDecoder().decode(item)));
        inventory.heldSlot = (Integer) data.getOrDefault("held", 0);
        respawnLocation = point(data.get("respawn"));
    }

    private static List<Object> point(Location at) {
        return List.of(at.getWorld().getName(), at.getX(), at.getY(), at.getZ(), (double) at.getYaw(), (double) at.getPitch());
    }

    private Location point(Object saved) {
        if (!(saved instanceof List<?> list) || !(server.world((String) list.get(0)) instanceof StandInWorld world)) return null;
        double[] n = list.subList(1, 6).stream().mapToDouble(value -> ((Number) value).doubleValue()).toArray();
        return new Location(world, n[0], n[1], n[2], (float) n[3], (float) n[4]);
    }

    /** Location (if its world is still loaded), inventory, health, effects, statistics and respawn point. */
    private void restore(StandInPlayer previous) {
        if (previous.location.getWorld() instanceof StandInWorld world && server.world(world.getName()) == world) location = previous.location.clone();
        System.arraycopy(previous.inventory.slots, 0, inventory.slots, 0, inventory.slots.length);
        inventory.heldSlot = previous.inventory.heldSlot;
        health = previous.health;
        fireTicks = previous.fireTicks;
        effects.putAll(previous.effects);
        statistics.putAll(previous.statistics);
        gameMode = previous.gameMode;
        respawnLocation = previous.respawnLocation;
    }

    static String plain(Component component) { return PlainTextComponentSerializer.plainText().serialize(component); }

    @Override
    StandInServer server() { return server; }
    @Override
    public String getName() { return name; }
    @Override
    public boolean isOnline() { return server.player(name) == this; }
    public void setOp(boolean op) { this.op = op; }
    @Override
    public boolean hasPermission(String permission) { return op || server.permissionDefault(permission, false); }
    @Override
    public GameMode getGameMode() { return gameMode; }
    @Override
    public StandInPlayerInventory getInventory() { return inventory; }
    @Override
    public void updateInventory() { }
    @Override
    public void playerListName(Component name) { playerListName = name; }
    public Component playerListName() { return playerListName == null ? Component.text(name) : playerListName; }
    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) { }

    @Override
    public int getStatistic(Statistic statistic) { return statistics.getOrDefault(statistic, 0); }
    public void incrementStatistic(Statistic statistic) { statistics.merge(statistic, 1, Integer::sum); }

    // Messages

    @Override
    public void sendMessage(Component message) { server.print("[" + name + "] " + plain(message)); }

    @Override
    public void sendActionBar(Component message) { server.print("[" + name + "] action bar: " + plain(message)); }

    @Override
    public void showTitle(Title title) { server.print("[" + name + "] title: " + plain(title.title()) + " / " + plain(title.subtitle())); }

    // Inventories

    @Override
    public InventoryView openInventory(Inventory inventory) {
        // No InventoryOpenEvent is fired here, and closing fires no InventoryCloseEvent, though
        // Paper fires both.
        closeInventory();
        openView = new StandInInventory.View((StandInInventory) inventory);
        return openView;
    }

    @Override
    public void closeInventory() { openView = null; }

    // Moving

    @Override
    public boolean teleport(Location destination) { return teleport(destination, PlayerTeleportEvent.TeleportCause.PLUGIN); }

    /** PlayerTeleportEvent (cancellable, handlers may change the target), then the move. */
    public boolean teleport(Location destination, PlayerTeleportEvent.TeleportCause cause) {
        if (isDead() || destination == null || destination.getWorld() == null) return false;
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), destination.clone(), cause);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null) return false;
        moveTo(event.getTo(), true);
        return true;
    }

    /** Sets the location, loads the chunks around it, and fires PlayerChangedWorldEvent after a change of world. */
    void moveTo(Location destination, boolean announce) {
        World from = getWorld();
        location = destination.clone();
        getWorld().loadAround(location);
        if (announce) server.print(String.format(Locale.ROOT, "* %s -> %s %.1f %.1f %.1f", name, getWorld().getName(), location.getX(), location.getY(), location.getZ()));
        // The open inventory closes here only when the world changes; Paper closes it on every
        // teleport.
        if (from != getWorld()) {
            closeInventory();
            server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from));
        }
    }

    // Respawn points: a bed in the Overworld, a charged anchor in the Nether.

    /** The bed or respawn anchor the player set, while it is still there (and charged), else null. */
    @Override
    public Location getRespawnLocation() {
        if (respawnLocation == null || !(respawnLocation.getWorld() instanceof StandInWorld world)) return null;
        Material type = world.typeAt(respawnLocation.getBlockX(), respawnLocation.getBlockY(), respawnLocation.getBlockZ());
        // A bed or a charged anchor counts in any world here. In vanilla a bed only works in the
        // Overworld and an anchor only in the Nether.
        boolean valid = Tag.BEDS.isTagged(type) || type == Material.RESPAWN_ANCHOR
                && world.anchorCharges(respawnLocation.getBlockX(), respawnLocation.getBlockY(), respawnLocation.getBlockZ()) > 0;
        return valid ? respawnLocation.clone() : null;
    }

    public void setRespawnLocation(Location location) { respawnLocation = location == null ? null : location.clone(); }

    // Death

    /** PlayerDeathEvent (the killer is the last player who hit within 5 seconds), the drops, then the respawn. */
    @Override
    void die() {
        dead = true;
        closeInventory();
        incrementStatistic(Statistic.DEATHS);
        // Drops are taken before the event and dropped whatever handlers do. Handlers therefore
        // cannot change the drops or keep the inventory, as they can on Paper.
        List<ItemStack> drops = inventory.takeAll();
        PlayerDeathEvent event = new PlayerDeathEvent(this);
        server.getPluginManager().callEvent(event);
        Player killer = getKiller();
        server.print("[INFO] " + name + (killer != null ? " was slain by " + killer.getName() : " died"));
        for (ItemStack drop : drops) getWorld().dropItemNaturally(getLocation(), drop);
        // Respawn follows at once here; on Paper the player stays dead until the client asks to
        // respawn.
        respawn();
    }

    private void respawn() {
        Location point = getRespawnLocation();
        boolean bed = false, anchor = false;
        Location target;
        if (point != null) {
            StandInWorld world = (StandInWorld) point.getWorld();
            anchor = world.typeAt(point.getBlockX(), point.getBlockY(), point.getBlockZ()) == Material.RESPAWN_ANCHOR;
            bed = !anchor;
            target = point.clone().add(0.5, 1, 0.5);
        } else {
            target = server.getWorlds().getFirst().getSpawnLocation();
        }
        PlayerRespawnEvent event = new PlayerRespawnEvent(this, target, bed, anchor);
        server.getPluginManager().callEvent(event);
        if (anchor) {
            StandInWorld world = (StandInWorld) point.getWorld();
            world.setAnchorCharges(point.getBlockX(), point.getBlockY(), point.getBlockZ(),
                    world.anchorCharges(point.getBlockX(), point.getBlockY(), point.getBlockZ()) - 1);
        }
        revive();
        moveTo(event.getRespawnLocation(), true);
    }

    @Override
    public String toString() { return "StandInPlayer{" + name + "}"; }
}
