/*
 * Keeps every pylon in an in-memory map ordered by id, mirrors each change to the database, and
 * answers territory questions by horizontal distance to pylon centres. Each change builds a
 * replacement Pylon and passes it to savePylon, which writes the database first and then the map,
 * so lookups always see the latest copy. Outposts borrow detection, aura and ward levels from
 * their faction's main pylon. Protection deadlines are measured against a clock that can be frozen
 * while no player is in a faction world; the freeze point is stored as database state and consumed
 * by resumeProtectionClock. End crystal item displays and banners are tied to pylons through
 * scoreboard tags that carry the pylon id.
 */
package at.solmerel.pylonwars.service;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.model.Faction;
import at.solmerel.pylonwars.model.MissionDefinition;
import at.solmerel.pylonwars.model.Pylon;
import at.solmerel.pylonwars.model.PylonType;
import at.solmerel.pylonwars.util.Colors;
import at.solmerel.pylonwars.util.DisplayUtil;
import at.solmerel.pylonwars.util.ItemMetaUtil;
import at.solmerel.pylonwars.util.Text;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Holds no lock of its own: the pylon map is concurrent, but missions and the protection state
 * rely on callers not running these methods at the same time.
 */
public final class PylonService {
    private final PylonWarsPlugin plugin;
    private final DatabaseService database;
    private final FactionService factionService;
    private final NamespacedKey pylonTypeKey;
    private final NamespacedKey pylonFactionKey;
    /**
     * Iterates in ascending id order, so any findFirst over values() returns the matching pylon
     * with the lowest id.
     */
    private final Map<Long, Pylon> pylons = new ConcurrentSkipListMap<>();
    /**
     * Replaced as a whole list by reload rather than edited in place, so a reader that copies the
     * reference once sees a consistent set.
     */
    private volatile List<Integer> levelRadii = List.of(100, 140, 180, 225, 275);
    /**
     * Database state key whose value is the wall-clock millisecond when the protection clock
     * froze, or 0 while it is running.
     */
    private static final String PROTECTION_PAUSE_STATE = "pylon_protection_pause_started_at";
    /**
     * Keeps the key order of the config section, which decides the order in which contribute fills
     * missions and missionLore lists them.
     */
    private final Map<String, MissionDefinition> missions = new LinkedHashMap<>();

    public PylonService(PylonWarsPlugin plugin, DatabaseService database, FactionService factionService) {
        this.plugin = plugin;
        this.database = database;
        this.factionService = factionService;
        this.pylonTypeKey = new NamespacedKey(plugin, "pylon_type");
        this.pylonFactionKey = new NamespacedKey(plugin, "pylon_faction");
        // Runs the full load from inside the constructor, so the database and config must already
        // be usable and the visuals are spawned before the service is returned.
        reload();
    }

    /**
     * Re-reads the radii, pylons and missions, then respawns missing visuals without touching
     * blocks.
     */
    public void reload() {
        List<Integer> radii = plugin.getConfig().getIntegerList("territory.level-radii");
        // An empty config list falls back to the built-in five radii, so levelRadii is never empty
        // and getRadius and firstMainRadius can index it safely.
        levelRadii = radii.isEmpty() ? List.of(100, 140, 180, 225, 275) : List.copyOf(radii);
        // Clears the cache before refilling it, so a pylon deleted from the database behind the
        // service's back disappears here on reload.
        pylons.clear();
        for (Pylon pylon : database.getPylons()) pylons.put(pylon.id(), pylon);
        loadMissions();
        repairVisuals(false);
    }

    /**
     * Returns a snapshot that later saves do not change.
     */
    public List<Pylon> getPylons() { return List.copyOf(pylons.values()); }
    public Pylon getPylon(long id) { return pylons.get(id); }
    /**
     * Faction ids compare case-insensitively throughout, so "Red" and "red" name the same faction.
     */
    public Pylon getMainPylon(String factionId) { return pylons.values().stream().filter(pylon -> pylon.type() == PylonType.MAIN && pylon.factionId().equalsIgnoreCase(factionId)).findFirst().orElse(null); }
    public List<Pylon> getFactionPylons(String factionId) { return pylons.values().stream().filter(pylon -> pylon.factionId().equalsIgnoreCase(factionId)).toList(); }

    /**
     * Matches the exact block coordinates and a case-insensitive world name, so it finds only the
     * pylon block itself, not its territory.
     */
    public Pylon getPylonAt(Location location) {
        if (location == null || location.getWorld() == null) return null;
        return pylons.values().stream()
            .filter(pylon -> pylon.worldName().equalsIgnoreCase(location.getWorld().getName()))
            .filter(pylon -> pylon.x() == location.getBlockX() && pylon.y() == location.getBlockY() && pylon.z() == location.getBlockZ())
            .findFirst().orElse(null);
    }

    /**
     * Compares squared distances to avoid square roots; for example, maxDistance 10 keeps pylons
     * whose squared distance is at most 100.
     */
    public Pylon getNearestPylon(Location location, double maxDistance) {
        if (location == null || location.getWorld() == null) return null;
        return pylons.values().stream()
            .filter(pylon -> pylon.worldName().equalsIgnoreCase(location.getWorld().getName()))
            .filter(pylon -> horizontalDistanceSquared(pylon, location) <= maxDistance * maxDistance)
            .min(Comparator.comparingDouble(pylon -> horizontalDistanceSquared(pylon, location)))
            .orElse(null);
    }

    /**
     * Where territories overlap, the pylon whose centre is closest wins. For example, a point 90
     * blocks from a level-1 main pylon (radius 100) and 50 blocks from an outpost (radius 60)
     * belongs to the outpost.
     */
    public Pylon getTerritoryAt(Location location) {
        if (location == null || location.getWorld() == null) return null;
        return pylons.values().stream()
            .filter(pylon -> pylon.worldName().equalsIgnoreCase(location.getWorld().getName()))
            .filter(pylon -> horizontalDistanceSquared(pylon, location) <= (double) getRadius(pylon) * getRadius(pylon))
            .min(Comparator.comparingDouble(pylon -> horizontalDistanceSquared(pylon, location)))
            .orElse(null);
    }

    /**
     * Measures from the pylon centre with the configured core radius (default 25), so the core is
     * a horizontal circle that ignores height.
     */
    public boolean isInCore(Pylon pylon, Location location) {
        int radius = plugin.getConfig().getInt("territory.core-radius", 25);
        return horizontalDistanceSquared(pylon, location) <= (double) radius * radius;
    }

    /**
     * Outposts have no upgrade levels of their own: they take the main pylon's value, or 0 when
     * the faction has no main pylon. The aura and ward getters below follow the same rule.
     */
    public int getEffectiveDetectionLevel(Pylon pylon) {
        if (pylon.type() == PylonType.MAIN) return pylon.detectionLevel();
        Pylon main = getMainPylon(pylon.factionId());
        return main == null ? 0 : main.detectionLevel();
    }

    public int getEffectiveAuraLevel(Pylon pylon) {
        if (pylon.type() == PylonType.MAIN) return pylon.auraLevel();
        Pylon main = getMainPylon(pylon.factionId());
        return main == null ? 0 : main.auraLevel();
    }

    public int getEffectiveWardLevel(Pylon pylon) {
        if (pylon.type() == PylonType.MAIN) return pylon.wardLevel();
        Pylon main = getMainPylon(pylon.factionId());
        return main == null ? 0 : main.wardLevel();
    }

    /**
     * Outposts get a flat configured radius. Other pylons index the level radii clamped to the
     * list, so with the defaults level 3 gives 180, level 0 gives 100 and level 9 gives 275.
     * Ascension then adds its bonus, so an ascended level 3 reaches 230.
     */
    public int getRadius(Pylon pylon) {
        if (pylon.type() == PylonType.OUTPOST) return plugin.getConfig().getInt("territory.outpost-radius", 60);
        List<Integer> radii = levelRadii;
        int index = Math.max(0, Math.min(pylon.level() - 1, radii.size() - 1));
        int radius = radii.get(index);
        if (pylon.ascended()) radius += plugin.getConfig().getInt("territory.ascension-radius-bonus", 50);
        return radius;
    }

    /**
     * Builds the placeable beacon item. The persistent data tags, not the display name or lore,
     * are what getItemPylonType and getItemFactionId read back.
     */
    public ItemStack createPylonItem(Faction faction, PylonType type) {
        ItemStack item = new ItemStack(Material.BEACON);
        ItemMeta meta = item.getItemMeta();
        String name = type == PylonType.MAIN ? "City Crystal" : "Frontier Pylon";
        meta.displayName(Text.item(faction.color() + "◆ " + name + " ◆"));
        List<String> lore = new ArrayList<>();
        lore.add(Colors.GRAY + "Faction: " + faction.color() + faction.displayName());
        lore.add(Colors.GRAY + (type == PylonType.MAIN ? "Place this to establish your civilization." : "Place this to establish a capturable outpost."));
        lore.add(Colors.DARK_GRAY + "Pylon Wars " + plugin.getPluginMeta().getVersion());
        meta.lore(Text.lore(lore));
        String modelPath = type == PylonType.MAIN ? "items.city-crystal.custom-model-data" : "items.frontier-pylon.custom-model-data";
        int customModelData = plugin.getConfig().getInt(modelPath, 0);
        // A value of 0 or less leaves the item's model data untouched.
        if (customModelData > 0) ItemMetaUtil.applyCustomModelData(meta, customModelData);
        meta.getPersistentDataContainer().set(pylonTypeKey, PersistentDataType.STRING, type.name());
        meta.getPersistentDataContainer().set(pylonFactionKey, PersistentDataType.STRING, faction.id());
        item.setItemMeta(meta);
        return item;
    }

    public void givePylonItem(Player player, Faction faction, PylonType type) { giveOrDrop(player, createPylonItem(faction, type)); }
    /**
     * An item counts only when both tags are present, so a beacon carrying just one of them is
     * rejected.
     */
    public boolean isPylonItem(ItemStack item) { return getItemPylonType(item) != null && getItemFactionId(item) != null; }

    public PylonType getItemPylonType(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        String value = item.getItemMeta().getPersistentDataContainer().get(pylonTypeKey, PersistentDataType.STRING);
        if (value == null) return null;
        // A stored type name that no longer matches a constant yields null instead of an
        // exception.
        try { return PylonType.valueOf(value); } catch (IllegalArgumentException ignored) { return null; }
    }

    public String getItemFactionId(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        return item.getItemMeta().getPersistentDataContainer().get(pylonFactionKey, PersistentDataType.STRING);
    }

    /**
     * The factionId argument must not be null. An item without a faction tag gives null, and
     * equalsIgnoreCase(null) is false, so such items never match.
     */
    public boolean hasPylonItem(Player player, String factionId, PylonType type) {
        for (ItemStack item : player.getInventory().getContents()) {
            if (getItemPylonType(item) == type && factionId.equalsIgnoreCase(getItemFactionId(item))) return true;
        }
        return false;
    }

    /**
     * Hands out a City Crystal only to a leader standing in a faction world whose faction has
     * neither a placed main pylon nor a crystal already in the inventory, so calling it repeatedly
     * does not duplicate the item.
     */
    public void ensureLeaderHasCityCrystal(Player player) {
        Faction faction = factionService.getFaction(player);
        if (faction == null || !factionService.isLeader(player)) return;
        if (!plugin.getWorldService().isFactionWorld(player.getWorld()) || getMainPylon(faction.id()) != null || hasPylonItem(player, faction.id(), PylonType.MAIN)) return;
        giveOrDrop(player, createPylonItem(faction, PylonType.MAIN));
        player.sendMessage(Text.of(Colors.LIGHT_PURPLE + "You are the City Leader. You received your City Crystal."));
    }

    /**
     * Each rule is thrown as an IllegalArgumentException whose message is meant for the player,
     * and all checks run before anything is written.
     */
    public Pylon placePylon(Player player, Location location, PylonType type, String factionId) {
        Faction faction = factionService.getFaction(player);
        if (faction == null || !faction.id().equalsIgnoreCase(factionId)) throw new IllegalArgumentException("That pylon does not belong to your faction.");
        if (!factionService.isLeader(player)) throw new IllegalArgumentException("Only the faction leader can place pylons.");
        if (!plugin.getWorldService().isFactionWorld(location.getWorld())) throw new IllegalArgumentException("Pylons can only be placed in active faction worlds.");
        if (type == PylonType.MAIN && getMainPylon(faction.id()) != null) throw new IllegalArgumentException("Your faction already has a City Crystal.");

        // The new pylon's radius at its starting level: the first level radius for a main pylon,
        // the outpost radius otherwise.
        int newRadius = type == PylonType.MAIN ? firstMainRadius() : plugin.getConfig().getInt("territory.outpost-radius", 60);
        for (Pylon existing : pylons.values()) {
            if (!existing.worldName().equalsIgnoreCase(location.getWorld().getName())) continue;
            // Territories must not touch. For example, an existing level-1 main pylon (100) and a
            // new outpost (60) need centres at least 160 blocks apart, so a squared distance below
            // 25600 is rejected.
            double minimum = getRadius(existing) + newRadius;
            if (horizontalDistanceSquared(existing, location) < minimum * minimum) {
                throw new IllegalArgumentException("Pylon territories cannot overlap. Move farther away.");
            }
        }

        long hours = Math.max(0L, plugin.getConfig().getLong("protection.initial-hours", 6L));
        // The initial protection is measured on the protection clock, so it does not run down
        // while the clock is frozen.
        long id = database.insertPylon(faction.id(), type, location, protectionClockNow() + Duration.ofHours(hours).toMillis());
        // Reads the row back from the database so the cached pylon has the values the database
        // assigned on insert.
        Pylon pylon = database.getPylon(id);
        pylons.put(id, pylon);
        // Physics is disabled so that placing the beacon does not update neighbouring blocks.
        location.getBlock().setType(Material.BEACON, false);
        spawnCrystalVisual(pylon);
        if (type == PylonType.MAIN) {
            Location spawn = getFactionSpawn(faction);
            if (spawn != null) broadcastFaction(faction.id(), Colors.GREEN + "◆ Your faction spawn moved to the City Crystal.");
        }
        broadcastFaction(faction.id(), Colors.LIGHT_PURPLE + "◆ " + player.getName() + " established " + (type == PylonType.MAIN ? "the City Crystal" : "a Frontier Pylon") + ".");
        return pylon;
    }

    /**
     * Clears the block only if it is still a beacon, so a block that something else has replaced
     * is left alone. The displays are removed before the database row and the cache entry.
     */
    public void deletePylon(Pylon pylon) {
        Location location = pylon.location();
        if (location != null && location.getBlock().getType() == Material.BEACON) location.getBlock().setType(Material.AIR, false);
        removeCrystalVisual(pylon);
        database.deletePylon(pylon.id());
        pylons.remove(pylon.id());
    }

    /**
     * Called per chunk, so it needs the chunk's entities to be loaded first; otherwise the scan
     * would find nothing and spawn duplicates.
     */
    public void ensureChunkVisuals(Chunk chunk) {
        if (!chunk.isLoaded() || !chunk.isEntitiesLoaded()) return;
        // Remove displays that belong to pylons which no longer exist
        for (Entity entity : chunk.getEntities()) {
            if (!(entity instanceof ItemDisplay display)) continue;
            for (String tag : display.getScoreboardTags()) {
                Long id = parseVisualPylonId(tag);
                if (id != null && !pylons.containsKey(id)) {
                    // One matching tag is enough; break stops checking the removed display's other
                    // tags.
                    display.remove();
                    break;
                }
            }
        }
        for (Pylon pylon : pylons.values()) {
            if (!pylon.worldName().equalsIgnoreCase(chunk.getWorld().getName())) continue;
            // Shifting right by 4 gives the chunk coordinate and rounds down for negative values
            // too. For example, x = -1 maps to chunk -1 and x = 17 maps to chunk 1.
            if ((pylon.x() >> 4) != chunk.getX() || (pylon.z() >> 4) != chunk.getZ()) continue;
            Location location = pylon.location();
            // A visual is spawned only while the beacon block still exists.
            if (location != null && location.getBlock().getType() == Material.BEACON) spawnCrystalVisual(pylon);
        }
    }

    /**
     * Turns a visual's scoreboard tag into its pylon id, or null for tags this service does not
     * own.
     */
    private Long parseVisualPylonId(String tag) {
        String raw;
        // The banner prefix is checked first because it also starts with "pylonwars:". Otherwise
        // "pylonwars:banner:12" would leave "banner:12", fail to parse, and its stale banner would
        // never be removed. "pylonwars:12" gives 12.
        if (tag.startsWith("pylonwars:banner:")) raw = tag.substring("pylonwars:banner:".length());
        else if (tag.startsWith("pylonwars:")) raw = tag.substring("pylonwars:".length());
        else return null;
        try { return Long.parseLong(raw); } catch (NumberFormatException ignored) { return null; }
    }

    /**
     * With repairBlocks true it also restores missing beacon blocks. reload passes false and
     * leaves blocks as they are.
     */
    public void repairVisuals(boolean repairBlocks) {
        for (Pylon pylon : pylons.values()) {
            Location location = pylon.location();
            if (location == null) continue;
            // Physics is disabled so the restored beacon does not update neighbouring blocks.
            if (repairBlocks && location.getBlock().getType() != Material.BEACON) location.getBlock().setType(Material.BEACON, false);
            spawnCrystalVisual(pylon);
        }
    }

    /**
     * XP always goes to the faction's main pylon, and nothing happens without one or for a
     * non-positive amount. The level is recomputed from the new total. For example, with the
     * default thresholds, 900 + 200 = 1100 XP gives level 2, and a level-1 pylon gains one upgrade
     * point per level gained.
     */
    public void addXp(String factionId, int amount, String reason) {
        if (amount <= 0) return;
        Pylon pylon = getMainPylon(factionId);
        if (pylon == null) return;
        int newXp = pylon.xp() + amount;
        int newLevel = levelForXp(newXp);
        int gainedLevels = Math.max(0, newLevel - pylon.level());
        Pylon updated = new Pylon(pylon.id(), pylon.factionId(), pylon.type(), pylon.worldName(), pylon.x(), pylon.y(), pylon.z(), newLevel, newXp, pylon.upgradePoints() + gainedLevels, pylon.detectionLevel(), pylon.auraLevel(), pylon.wardLevel(), pylon.ascended(), pylon.protectedUntil());
        savePylon(updated);

        if (gainedLevels > 0) {
            Faction faction = factionService.getFaction(factionId);
            // Faction members get the detailed message; the server-wide broadcast and effects
            // below also need the faction to resolve.
            broadcastFaction(factionId, Colors.GOLD + "◆ Your City Crystal reached level " + newLevel + " and gained " + gainedLevels + " upgrade point" + (gainedLevels == 1 ? "" : "s") + "!");
            if (faction != null) {
                Text.broadcast(faction.color() + "◆ " + faction.displayName() + Colors.GOLD + " advanced its City Crystal to level " + newLevel + "!");
                Location levelLocation = updated.location();
                if (levelLocation != null && levelLocation.getWorld() != null) {
                    // The particles are centred half a block into the beacon and two blocks above
                    // it.
                    levelLocation.getWorld().spawnParticle(Particle.FIREWORK, levelLocation.clone().add(0.5, 2, 0.5), 35, 1.2, 1.5, 1.2, 0.08);
                    levelLocation.getWorld().playSound(levelLocation, Sound.BLOCK_BEACON_ACTIVATE, 1.2f, 1.1f);
                }
                for (Player online : Bukkit.getOnlinePlayers()) {
                    Faction onlineFaction = factionService.getFaction(online);
                    if (onlineFaction != null && factionId.equalsIgnoreCase(onlineFaction.id())) online.playSound(online.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.8f, 1.1f);
                }
                if (plugin.getChronicleService() != null) plugin.getChronicleService().record("pylon_level", faction.displayName() + " advanced its City Crystal to level " + newLevel + ".", false);
            }
        }
    }

    /**
     * Returns true only when points were spent; every refusal leaves the pylon unchanged.
     */
    public boolean upgrade(Player player, Pylon pylon, String upgrade) {
        if (!factionService.isLeader(player) || !pylon.factionId().equalsIgnoreCase(Objects.requireNonNull(factionService.getFaction(player)).id())) {
            player.sendMessage(Text.of(Colors.RED + "Only your faction leader can purchase pylon upgrades."));
            return false;
        }
        int cost = plugin.getConfig().getInt("upgrades.cost-per-level", 1);
        if (pylon.upgradePoints() < cost) {
            player.sendMessage(Text.of(Colors.RED + "Your pylon needs more upgrade points."));
            return false;
        }
        int detection = pylon.detectionLevel();
        int aura = pylon.auraLevel();
        int ward = pylon.wardLevel();
        // The name is matched case-insensitively. An unknown name returns false without any
        // message and without spending points.
        switch (upgrade.toLowerCase(Locale.ROOT)) {
            case "detection" -> {
                int max = plugin.getConfig().getInt("upgrades.max-detection-level", 4);
                if (detection >= max) { player.sendMessage(Text.of(Colors.YELLOW + "Intruder Detection is already maxed.")); return false; }
                detection++;
            }
            case "aura" -> {
                int max = plugin.getConfig().getInt("upgrades.max-aura-level", 3);
                if (aura >= max) { player.sendMessage(Text.of(Colors.YELLOW + "Civilization Aura is already maxed.")); return false; }
                aura++;
            }
            case "ward" -> {
                int max = plugin.getConfig().getInt("upgrades.max-ward-level", 3);
                if (ward >= max) { player.sendMessage(Text.of(Colors.YELLOW + "Siege Ward is already maxed.")); return false; }
                ward++;
            }
            default -> { return false; }
        }
        // Spends cost points even though only one level was added.
        Pylon updated = new Pylon(pylon.id(), pylon.factionId(), pylon.type(), pylon.worldName(), pylon.x(), pylon.y(), pylon.z(), pylon.level(), pylon.xp(), pylon.upgradePoints() - cost, detection, aura, ward, pylon.ascended(), pylon.protectedUntil());
        savePylon(updated);
        broadcastFaction(pylon.factionId(), Colors.AQUA + "◆ " + player.getName() + " upgraded " + upgrade + ".");
        return true;
    }

    /**
     * Negative amounts subtract, and the result is clamped at 0. For example, 2 points with -5
     * leave 0.
     */
    public void addUpgradePoints(String factionId, int amount) {
        Pylon pylon = getMainPylon(factionId);
        if (pylon == null || amount == 0) return;
        savePylon(new Pylon(pylon.id(), pylon.factionId(), pylon.type(), pylon.worldName(), pylon.x(), pylon.y(), pylon.z(), pylon.level(), pylon.xp(), Math.max(0, pylon.upgradePoints() + amount), pylon.detectionLevel(), pylon.auraLevel(), pylon.wardLevel(), pylon.ascended(), pylon.protectedUntil()));
    }

    /**
     * Takes at least one level away but never goes below level 1, and caps the XP so the pylon
     * does not re-level at once. For example, level 3 with 3000 XP and a loss of 1 becomes level 2
     * with min(3000, 2500 - 1) = 2499. At level 1 the XP is kept.
     */
    public void applyMainSiegeLoss(Pylon target) {
        int loss = Math.max(0, plugin.getConfig().getInt("siege.main-loss-levels", 1));
        int newLevel = Math.max(1, target.level() - loss);
        int newXp = target.xp();
        if (newLevel < target.level()) newXp = Math.min(target.xp(), thresholdForLevel(newLevel + 1) - 1);
        long hours = Math.max(0L, plugin.getConfig().getLong("protection.after-main-siege-loss-hours", 2L));
        // The post-siege protection replaces any longer protection already in place; it does not
        // extend it.
        Pylon updated = new Pylon(target.id(), target.factionId(), target.type(), target.worldName(), target.x(), target.y(), target.z(), newLevel, Math.max(0, newXp), target.upgradePoints(), target.detectionLevel(), target.auraLevel(), target.wardLevel(), target.ascended(), protectionClockNow() + Duration.ofHours(hours).toMillis());
        savePylon(updated);
    }

    public void captureOutpost(Pylon target, String newFactionId) {
        long hours = Math.max(0L, plugin.getConfig().getLong("protection.after-outpost-capture-hours", 1L));
        // The captured outpost starts fresh for its new owner: level 1, no XP, no points, no
        // upgrades, not ascended.
        Pylon updated = new Pylon(target.id(), newFactionId, target.type(), target.worldName(), target.x(), target.y(), target.z(), 1, 0, 0, 0, 0, 0, false, protectionClockNow() + Duration.ofHours(hours).toMillis());
        savePylon(updated);
        if (plugin.getBannerService() != null) plugin.getBannerService().spawnOrRefresh(updated);
    }

    /**
     * Gives one extra upgrade point and the ascended flag, which adds the ascension bonus to the
     * radius in getRadius. A pylon that has already ascended is refused without using an egg.
     */
    public boolean ascendWithDragonEgg(Player player, Pylon pylon) {
        if (!canUseDragonEgg(player, pylon) || pylon.ascended()) return false;
        if (!consumeOne(player, Material.DRAGON_EGG)) { player.sendMessage(Text.of(Colors.RED + "You need the Dragon Egg.")); return false; }
        Pylon updated = new Pylon(pylon.id(), pylon.factionId(), pylon.type(), pylon.worldName(), pylon.x(), pylon.y(), pylon.z(), pylon.level(), pylon.xp(), pylon.upgradePoints() + 1, pylon.detectionLevel(), pylon.auraLevel(), pylon.wardLevel(), true, pylon.protectedUntil());
        savePylon(updated);
        broadcastFaction(pylon.factionId(), Colors.LIGHT_PURPLE + "◆ The Dragon Egg ascended your City Crystal. Territory expanded permanently.");
        return true;
    }

    public boolean wardWithDragonEgg(Player player, Pylon pylon) {
        if (!canUseDragonEgg(player, pylon)) return false;
        if (!consumeOne(player, Material.DRAGON_EGG)) return false;
        long hours = Math.max(0L, plugin.getConfig().getLong("dragon-egg.eternal-ward-hours", 72L));
        // Stacks on any protection still left. For example, 5 hours remaining plus the default 72
        // gives 77 hours.
        long base = Math.max(protectionClockNow(), pylon.protectedUntil());
        Pylon updated = new Pylon(pylon.id(), pylon.factionId(), pylon.type(), pylon.worldName(), pylon.x(), pylon.y(), pylon.z(), pylon.level(), pylon.xp(), pylon.upgradePoints(), pylon.detectionLevel(), pylon.auraLevel(), pylon.wardLevel(), pylon.ascended(), base + Duration.ofHours(hours).toMillis());
        savePylon(updated);
        broadcastFaction(pylon.factionId(), Colors.AQUA + "◆ The Dragon Egg formed an Eternal Ward for " + hours + " hours.");
        return true;
    }

    /**
     * The outpost item is only handed over here; the overlap and world checks happen later, when
     * it is placed.
     */
    public boolean createOutpostWithDragonEgg(Player player, Pylon pylon) {
        if (!canUseDragonEgg(player, pylon)) return false;
        if (!consumeOne(player, Material.DRAGON_EGG)) return false;
        Faction faction = factionService.getFaction(player);
        giveOrDrop(player, createPylonItem(faction, PylonType.OUTPOST));
        player.sendMessage(Text.of(Colors.LIGHT_PURPLE + "The Dragon Egg became a Frontier Pylon. Place it outside existing territory."));
        return true;
    }

    /**
     * Returns how many items it took across all missions. Each requirement takes only what is
     * still missing, so surplus items stay with the player.
     */
    public int contribute(Player player, Pylon pylon) {
        Faction faction = factionService.getFaction(player);
        if (faction == null || !faction.id().equalsIgnoreCase(pylon.factionId()) || pylon.type() != PylonType.MAIN) return 0;
        int total = 0;
        for (MissionDefinition mission : missions.values()) {
            // Missions above the pylon's level and missions already completed are skipped, so a
            // reward is never paid twice.
            if (pylon.level() < mission.minPylonLevel() || database.isMissionCompleted(pylon.id(), mission.id())) continue;
            for (Map.Entry<Material, Integer> requirement : mission.requirements().entrySet()) {
                int current = database.getMissionProgress(pylon.id(), mission.id(), requirement.getKey().name());
                int need = Math.max(0, requirement.getValue() - current);
                if (need == 0) continue;
                int removed = removeFromInventory(player, requirement.getKey(), need);
                if (removed > 0) {
                    database.setMissionProgress(pylon.id(), mission.id(), requirement.getKey().name(), current + removed);
                    total += removed;
                }
            }
            // Checked even when nothing was taken this call. A mission with no requirements
            // therefore completes on the first contribution.
            if (isMissionReady(pylon, mission)) {
                database.completeMission(pylon.id(), mission.id());
                addXp(pylon.factionId(), mission.rewardXp(), "mission");
                addUpgradePoints(pylon.factionId(), mission.rewardUpgradePoints());
                broadcastFaction(pylon.factionId(), Colors.GREEN + "◆ Community mission completed: " + mission.displayName() + " (" + mission.rewardXp() + " XP, +" + mission.rewardUpgradePoints() + " upgrade point)");
            }
        }
        return total;
    }

    /**
     * Lists every mission in config order as locked, completed, or open with current/required
     * progress per material.
     */
    public List<String> missionLore(Pylon pylon) {
        List<String> lore = new ArrayList<>();
        for (MissionDefinition mission : missions.values()) {
            if (pylon.level() < mission.minPylonLevel()) {
                lore.add(Colors.DARK_GRAY + mission.displayName() + " - unlocks at level " + mission.minPylonLevel());
                continue;
            }
            if (database.isMissionCompleted(pylon.id(), mission.id())) {
                lore.add(Colors.GREEN + "✓ " + mission.displayName());
                continue;
            }
            lore.add(Colors.YELLOW + mission.displayName());
            for (Map.Entry<Material, Integer> requirement : mission.requirements().entrySet()) {
                int current = database.getMissionProgress(pylon.id(), mission.id(), requirement.getKey().name());
                lore.add(Colors.GRAY + "  " + pretty(requirement.getKey().name()) + ": " + current + "/" + requirement.getValue());
            }
        }
        // Only an empty mission map leaves the list empty, because every mission adds at least one
        // line.
        if (lore.isEmpty()) lore.add(Colors.GRAY + "No missions configured.");
        return lore;
    }

    /**
     * The spawn sits centred on top of the main pylon's block. Without a main pylon it falls back
     * to the generated start location.
     */
    public Location getFactionSpawn(Faction faction) {
        if (faction == null) return null;
        Pylon main = getMainPylon(faction.id());
        if (main != null) {
            Location location = main.location();
            if (location != null && location.getWorld() != null) return location.clone().add(0.5, 1, 0.5);
        }
        return getFactionInitialSpawn(faction);
    }

    /**
     * If the stored world is not loaded, ensureStartLocation finds the same problem, generates a
     * new location and overwrites the stored one.
     */
    public Location getFactionInitialSpawn(Faction faction) {
        DatabaseService.LocationData stored = database.getStartLocation(faction.id());
        if (stored != null) {
            World world = Bukkit.getWorld(stored.world());
            if (world != null) return new Location(world, stored.x(), stored.y(), stored.z());
        }
        return ensureStartLocation(faction);
    }

    public Location ensureStartLocation(Faction faction) {
        DatabaseService.LocationData stored = database.getStartLocation(faction.id());
        if (stored != null) {
            World existingWorld = Bukkit.getWorld(stored.world());
            if (existingWorld != null) return new Location(existingWorld, stored.x(), stored.y(), stored.z());
        }
        // Without auto-generation, a faction with no usable stored start gets null.
        if (!plugin.getConfig().getBoolean("starting-spawns.auto-generate", true)) return null;
        String startWorldName = plugin.getConfig().getString("starting-spawns.world", "");
        if (startWorldName == null || startWorldName.isBlank()) startWorldName = plugin.getWorldService().getPrimaryWorldName();
        World world = plugin.getWorldService().ensureWorldLoaded(startWorldName, World.Environment.NORMAL);
        // Retries with the primary world only when a different world was configured, so the same
        // world is not loaded twice.
        if (world == null && !startWorldName.equalsIgnoreCase(plugin.getWorldService().getPrimaryWorldName())) world = plugin.getWorldService().ensureWorldLoaded(plugin.getWorldService().getPrimaryWorldName(), World.Environment.NORMAL);
        if (world == null) {
            plugin.getLogger().warning("Could not load the world needed for faction start generation: " + startWorldName);
            return null;
        }

        // Spread auto-assigned factions evenly on a circle around the world spawn
        List<Faction> auto = factionService.getFactions().stream().filter(Faction::autoAssign).toList();
        // A faction that is not auto-assigned gets index 0 and shares the first slot's direction,
        // apart from its hash offset.
        int index = Math.max(0, auto.indexOf(faction));
        int count = Math.max(1, auto.size());
        int radius = plugin.getConfig().getInt("starting-spawns.distance-from-world-spawn", 450);
        int spread = plugin.getConfig().getInt("starting-spawns.search-spread", 120);
        // The id hash adds 0 to 31/200 radians (up to about 0.155). For example, the second of
        // four auto factions points about 90 degrees around from the first, turned slightly by its
        // id.
        double angle = (Math.PI * 2.0 * index / count) + ((faction.id().hashCode() & 31) / 200.0);
        Location center = world.getSpawnLocation();
        int attempts = Math.max(1, plugin.getConfig().getInt("starting-spawns.max-generation-attempts", 48));

        // Each attempt places a random point within spread blocks of the ideal point on the
        // circle, and keeps the first one that is not on liquid or harmful ground, lies inside the
        // world border and is far enough from other factions' starts.
        for (int attempt = 0; attempt < attempts; attempt++) {
            int jitterX = ThreadLocalRandom.current().nextInt(-spread, spread + 1);
            int jitterZ = ThreadLocalRandom.current().nextInt(-spread, spread + 1);
            int x = center.getBlockX() + (int) Math.round(Math.cos(angle) * radius) + jitterX;
            int z = center.getBlockZ() + (int) Math.round(Math.sin(angle) * radius) + jitterZ;
            Block highest = world.getHighestBlockAt(x, z, HeightMap.MOTION_BLOCKING_NO_LEAVES);
            Material ground = highest.getType();
            if (ground == Material.WATER || ground == Material.LAVA || ground == Material.MAGMA_BLOCK || ground == Material.CACTUS) continue;
            Location result = highest.getLocation().add(0.5, 1, 0.5);
            if (!world.getWorldBorder().isInside(result)) continue;
            if (!isFarEnoughFromFactionStarts(faction.id(), result)) continue;
            database.setStartLocation(faction.id(), result);
            return result;
        }

        // After every attempt fails, it uses the unjittered point on the circle without any checks
        // and stores it, so later calls return it.
        Location fallback = world.getHighestBlockAt(center.getBlockX() + (int) (Math.cos(angle) * radius), center.getBlockZ() + (int) (Math.sin(angle) * radius), HeightMap.MOTION_BLOCKING_NO_LEAVES).getLocation().add(0.5, 1, 0.5);
        database.setStartLocation(faction.id(), fallback);
        return fallback;
    }

    /**
     * Rounds down to whole minutes but shows at least 1m while any time is left. For example,
     * 90,061,000 ms gives 1501 minutes and 25 hours, shown as "1d 1h".
     */
    public String protectionText(Pylon pylon) {
        long remaining = Math.max(0L, pylon.protectedUntil() - protectionClockNow());
        if (remaining == 0L) return "none";
        long minutes = remaining / 60_000L;
        long hours = minutes / 60L;
        long days = hours / 24L;
        if (days > 0) return days + "d " + (hours % 24L) + "h";
        if (hours > 0) return hours + "h " + (minutes % 60L) + "m";
        return Math.max(1L, minutes) + "m";
    }

    /**
     * Replaces the deadline with hours from the protection clock; negative hours count as 0, which
     * ends protection.
     */
    public void setProtection(Pylon pylon, long hours) {
        Pylon updated = new Pylon(pylon.id(), pylon.factionId(), pylon.type(), pylon.worldName(), pylon.x(), pylon.y(), pylon.z(), pylon.level(), pylon.xp(), pylon.upgradePoints(), pylon.detectionLevel(), pylon.auraLevel(), pylon.wardLevel(), pylon.ascended(), protectionClockNow() + Duration.ofHours(Math.max(0L, hours)).toMillis());
        savePylon(updated);
    }

    public boolean isProtected(Pylon pylon) { return pylon != null && pylon.protectedUntil() > protectionClockNow(); }

    /**
     * When pausing is disabled it still resumes, which applies and clears any pause left over from
     * earlier.
     */
    public void refreshActivityClock() {
        if (!plugin.getConfig().getBoolean("timers.pause-when-no-pylon-players", true)) {
            resumeProtectionClock();
            return;
        }
        boolean active = Bukkit.getOnlinePlayers().stream()
            .anyMatch(player -> plugin.getWorldService().isFactionWorld(player.getWorld()));
        if (active) resumeProtectionClock();
        else pauseProtectionClock();
    }

    public void pauseProtectionClock() {
        if (!plugin.getConfig().getBoolean("timers.pause-when-no-pylon-players", true)) return;
        // Only the first pause is recorded, so repeated calls do not move the freeze point
        // forward.
        if (database.getStateLong(PROTECTION_PAUSE_STATE, 0L) == 0L) {
            database.setStateLong(PROTECTION_PAUSE_STATE, System.currentTimeMillis());
        }
    }

    // Extends every still-running protection by the time the clock was paused
    private void resumeProtectionClock() {
        long pausedAt = database.getStateLong(PROTECTION_PAUSE_STATE, 0L);
        if (pausedAt <= 0L) return;
        long now = System.currentTimeMillis();
        long pausedMillis = Math.max(0L, now - pausedAt);
        if (pausedMillis > 0L) {
            // Iterates over a copy because savePylon writes back into the same map.
            for (Pylon pylon : List.copyOf(pylons.values())) {
                if (pylon.protectedUntil() <= pausedAt) continue;
                Pylon shifted = new Pylon(pylon.id(), pylon.factionId(), pylon.type(), pylon.worldName(), pylon.x(), pylon.y(), pylon.z(), pylon.level(), pylon.xp(), pylon.upgradePoints(), pylon.detectionLevel(), pylon.auraLevel(), pylon.wardLevel(), pylon.ascended(), pylon.protectedUntil() + pausedMillis);
                savePylon(shifted);
            }
        }
        // Clearing the state also unfreezes protectionClockNow.
        database.setStateLong(PROTECTION_PAUSE_STATE, 0L);
    }

    /**
     * While the clock is frozen this returns the freeze moment, so deadlines neither run down nor
     * expire. With pausing disabled it ignores any stored state.
     */
    private long protectionClockNow() {
        if (plugin.getConfig().getBoolean("timers.pause-when-no-pylon-players", true)) {
            long pausedAt = database.getStateLong(PROTECTION_PAUSE_STATE, 0L);
            if (pausedAt > 0L) return pausedAt;
        }
        return System.currentTimeMillis();
    }

    public void broadcastFaction(String factionId, String message) {
        for (Player online : Bukkit.getOnlinePlayers()) {
            Faction assigned = factionService.getFaction(online);
            if (assigned != null && assigned.id().equalsIgnoreCase(factionId)) online.sendMessage(Text.of(message));
        }
    }

    /**
     * thresholdForLevel caps the next level at the length of the thresholds in use, configured or
     * default, so at max level the last threshold is returned.
     */
    public int nextLevelXp(Pylon pylon) {
        // For example, with the default thresholds a level-2 pylon needs 2500 XP to advance.
        return thresholdForLevel(pylon.level() + 1);
    }

    /**
     * Sends the refusal message itself, so callers can simply return false.
     */
    private boolean canUseDragonEgg(Player player, Pylon pylon) {
        Faction faction = factionService.getFaction(player);
        if (faction != null && faction.id().equalsIgnoreCase(pylon.factionId()) && pylon.type() == PylonType.MAIN && factionService.isLeader(player)) {
            return true;
        }
        player.sendMessage(Text.of(Colors.RED + "Only the City Leader can use the Dragon Egg on the main City Crystal."));
        return false;
    }

    /**
     * Re-reads the stored progress, so it includes the amounts contribute has just saved.
     */
    private boolean isMissionReady(Pylon pylon, MissionDefinition mission) {
        for (Map.Entry<Material, Integer> requirement : mission.requirements().entrySet()) {
            if (database.getMissionProgress(pylon.id(), mission.id(), requirement.getKey().name()) < requirement.getValue()) return false;
        }
        return true;
    }

    /**
     * Takes from the storage slots in order until max is reached. For example, stacks of 64 and 20
     * with max 70 empty the first slot and leave 14 in the second. The array is written back once
     * at the end.
     */
    private int removeFromInventory(Player player, Material material, int max) {
        int removed = 0;
        ItemStack[] contents = player.getInventory().getStorageContents();
        for (int i = 0; i < contents.length && removed < max; i++) {
            ItemStack stack = contents[i];
            if (stack == null || stack.getType() != material) continue;
            int take = Math.min(stack.getAmount(), max - removed);
            removed += take;
            if (take == stack.getAmount()) contents[i] = null;
            else stack.setAmount(stack.getAmount() - take);
        }
        player.getInventory().setStorageContents(contents);
        return removed;
    }

    /**
     * Takes one item from the first matching stack it finds.
     */
    private boolean consumeOne(Player player, Material material) {
        for (ItemStack stack : player.getInventory().getContents()) {
            if (stack != null && stack.getType() == material && stack.getAmount() > 0) {
                stack.setAmount(stack.getAmount() - 1);
                return true;
            }
        }
        return false;
    }

    /**
     * Whatever does not fit in the inventory drops at the player's feet, so the item is never
     * lost.
     */
    private void giveOrDrop(Player player, ItemStack item) {
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(item);
        for (ItemStack leftover : leftovers.values()) player.getWorld().dropItemNaturally(player.getLocation(), leftover);
    }

    /**
     * Writes the database before the cache, so if the write throws, the cache still holds the old
     * pylon.
     */
    private void savePylon(Pylon pylon) {
        database.updatePylon(pylon);
        pylons.put(pylon.id(), pylon);
    }

    /**
     * A new main pylon starts at the first level radius, with a minimum of 1.
     */
    private int firstMainRadius() { return Math.max(1, levelRadii.getFirst()); }

    /**
     * Returns the highest level whose threshold the XP reaches, at least 1. For example, 3000 XP
     * with the defaults passes 0, 1000 and 2500, giving level 3, and 9000 or more gives 5.
     * Thresholds are expected in ascending order.
     */
    private int levelForXp(int xp) {
        List<Integer> thresholds = plugin.getConfig().getIntegerList("progression.level-thresholds");
        if (thresholds.isEmpty()) thresholds = List.of(0, 1000, 2500, 5000, 9000);
        int level = 1;
        for (int i = 0; i < thresholds.size(); i++) if (xp >= thresholds.get(i)) level = i + 1;
        return level;
    }

    /**
     * The level is clamped to the list, so level 6 with the defaults reads index 4, which is 9000.
     */
    private int thresholdForLevel(int level) {
        List<Integer> thresholds = plugin.getConfig().getIntegerList("progression.level-thresholds");
        if (thresholds.isEmpty()) thresholds = List.of(0, 1000, 2500, 5000, 9000);
        int index = Math.max(0, Math.min(level - 1, thresholds.size() - 1));
        return thresholds.get(index);
    }

    /**
     * Rebuilds the mission map from config and silently drops any requirement key that does not
     * match a material.
     */
    private void loadMissions() {
        missions.clear();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("missions");
        if (section == null) return;
        for (String id : section.getKeys(false)) {
            String base = "missions." + id + ".";
            Map<Material, Integer> requirements = new LinkedHashMap<>();
            ConfigurationSection req = plugin.getConfig().getConfigurationSection(base + "requirements");
            if (req != null) {
                for (String materialName : req.getKeys(false)) {
                    Material material = Material.matchMaterial(materialName);
                    if (material != null) requirements.put(material, req.getInt(materialName));
                }
            }
            // Missing keys fall back to a prettified id, minimum level 1 and no rewards; the
            // requirements map is copied so it cannot change later.
            missions.put(id, new MissionDefinition(id, plugin.getConfig().getString(base + "display-name", pretty(id)), plugin.getConfig().getInt(base + "min-pylon-level", 1), plugin.getConfig().getInt(base + "reward-xp", 0), plugin.getConfig().getInt(base + "reward-upgrade-points", 0), Map.copyOf(requirements)));
        }
    }

    /**
     * Works only once DisplayUtil reports the area's entities as ready. It collapses duplicate
     * tagged displays first, spawns a new crystal only when none is left, and always refreshes the
     * banner.
     */
    private void spawnCrystalVisual(Pylon pylon) {
        Location base = pylon.location();
        if (!DisplayUtil.entitiesReady(base)) return;
        String tag = "pylonwars:" + pylon.id();
        ItemDisplay existing = DisplayUtil.dedupe(DisplayUtil.findTagged(base, tag));
        if (existing == null) {
            // The display floats centred, 1.45 blocks above the block's base corner.
            Location visual = base.clone().add(0.5, 1.45, 0.5);
            base.getWorld().spawn(visual, ItemDisplay.class, display -> {
                display.setItemStack(new ItemStack(Material.END_CRYSTAL));
                display.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
                display.setInvulnerable(true);
                display.setGlowing(true);
                // A persistent display stays saved with its chunk, which is why ensureChunkVisuals
                // has to remove displays of deleted pylons.
                display.setPersistent(true);
                display.addScoreboardTag(tag);
            });
        }
        if (plugin.getBannerService() != null) plugin.getBannerService().spawnOrRefresh(pylon);
    }

    private void removeCrystalVisual(Pylon pylon) {
        Location base = pylon.location();
        if (!DisplayUtil.entitiesReady(base)) return;
        for (ItemDisplay display : DisplayUtil.findTagged(base, "pylonwars:" + pylon.id())) display.remove();
        for (ItemDisplay display : DisplayUtil.findTagged(base, "pylonwars:banner:" + pylon.id())) display.remove();
    }

    /**
     * Compares only start locations in the same world, by horizontal distance. A minimum of 0
     * turns the check off.
     */
    private boolean isFarEnoughFromFactionStarts(String factionId, Location candidate) {
        int minimum = Math.max(0, plugin.getConfig().getInt("starting-spawns.min-distance-between-factions", 700));
        if (minimum == 0) return true;
        double minimumSquared = (double) minimum * minimum;
        for (Faction other : factionService.getFactions()) {
            if (other.id().equalsIgnoreCase(factionId)) continue;
            DatabaseService.LocationData stored = database.getStartLocation(other.id());
            if (stored == null || !candidate.getWorld().getName().equalsIgnoreCase(stored.world())) continue;
            double dx = candidate.getX() - stored.x();
            double dz = candidate.getZ() - stored.z();
            if (dx * dx + dz * dz < minimumSquared) return false;
        }
        return true;
    }

    /**
     * Adds 0.5 so distances are measured from the centre of the pylon block, not its corner;
     * height is ignored.
     */
    private double horizontalDistanceSquared(Pylon pylon, Location location) {
        double dx = pylon.x() + 0.5 - location.getX();
        double dz = pylon.z() + 0.5 - location.getZ();
        return dx * dx + dz * dz;
    }

    /**
     * Turns enum or config names into title case. For example, "IRON_INGOT" becomes "Iron Ingot"
     * and "gold-block" becomes "Gold Block"; empty parts from doubled separators are skipped.
     */
    private String pretty(String value) {
        String[] parts = value.toLowerCase(Locale.ROOT).replace('-', '_').split("_");
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) continue;
            if (!result.isEmpty()) result.append(' ');
            result.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return result.toString();
    }
}
