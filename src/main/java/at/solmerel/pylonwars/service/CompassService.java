/*
 * Builds and maintains faction compass items. Each compass carries a byte flag in its persistent
 * data marking it, and stores the index of its current target. cycle reads that index and builds a
 * new item for the next target, so callers must put the returned stack in place of the old one.
 * The target list is rebuilt from current faction state on every creation: spawn, active rally,
 * then the faction's pylons in a fixed order. giveIfNeeded records delivery in the database only
 * when the compass actually fit into the inventory.
 */
package at.solmerel.pylonwars.service;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.model.Faction;
import at.solmerel.pylonwars.model.Pylon;
import at.solmerel.pylonwars.util.Colors;
import at.solmerel.pylonwars.util.ItemMetaUtil;
import at.solmerel.pylonwars.util.Text;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Tracking-only faction compass. It points to the current target through a lodestone location
 * with tracked=false, so no lodestone block is required; right-click cycles the targets.
 */
public final class CompassService {
    private final PylonWarsPlugin plugin;
    /**
     * Persistent-data key whose byte value 1 marks an item as a faction compass.
     */
    private final NamespacedKey compassKey;
    /**
     * Persistent-data key holding the resolved target index, or -1 when there was no target.
     */
    private final NamespacedKey targetKey;

    public CompassService(PylonWarsPlugin plugin) {
        this.plugin = plugin;
        compassKey = new NamespacedKey(plugin, "faction_compass");
        targetKey = new NamespacedKey(plugin, "faction_compass_target");
    }

    public void giveIfNeeded(Player player) {
        if (!plugin.getConfig().getBoolean("faction-compass.enabled", true)) return;
        if (!plugin.getConfig().getBoolean("faction-compass.give-on-first-assignment", true)) return;
        if (plugin.getDatabase().hasReceivedCompass(player.getUniqueId())) return;
        // Only a successful give is recorded, so with a full inventory a later call tries again.
        if (give(player)) plugin.getDatabase().markCompassReceived(player.getUniqueId());
    }

    public boolean give(Player player) {
        // A negative index selects the first target; create maps it to 0.
        ItemStack compass = create(player, -1);
        // addItem returns the items that did not fit; a non-empty map means the compass was not
        // added.
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(compass);
        if (!leftovers.isEmpty()) {
            player.sendMessage(Text.of(Colors.YELLOW
                    + "Your inventory is full. Free a slot and use /compass to receive your Faction Compass."));
            return false;
        }
        player.sendMessage(Text.of(Colors.AQUA
                + "You received your Faction Compass. It only tracks targets; right-click cycles Spawn, Rally and Pylons."));
        return true;
    }

    public void removeFactionCompasses(Player player) {
        // Storage contents cover the main inventory and hotbar, so compasses in the armour or
        // off-hand slots are not removed.
        ItemStack[] contents = player.getInventory().getStorageContents();
        boolean changed = false;
        for (int slot = 0; slot < contents.length; slot++) {
            if (!isFactionCompass(contents[slot])) continue;
            player.getInventory().setItem(slot, null);
            changed = true;
        }
        // The client is only resynced when at least one compass was removed.
        if (changed) player.updateInventory();
    }

    public boolean isFactionCompass(ItemStack item) {
        if (item == null || item.getType() != Material.COMPASS || !(item.getItemMeta() instanceof CompassMeta meta)) return false;
        Byte value = meta.getPersistentDataContainer().get(compassKey, PersistentDataType.BYTE);
        // Only a stored byte of exactly 1 counts; a plain compass has no value and is rejected.
        return value != null && value == (byte) 1;
    }

    public ItemStack cycle(Player player, ItemStack current) {
        if (!isFactionCompass(current)) return current;
        CompassMeta meta = (CompassMeta) current.getItemMeta();
        Integer index = meta.getPersistentDataContainer().get(targetKey, PersistentDataType.INTEGER);
        // A missing index starts at 0. A stored -1 from an empty list also becomes 0, and an index
        // past the end wraps inside create.
        return create(player, index == null ? 0 : index + 1);
    }

    private ItemStack create(Player player, int requestedIndex) {
        ItemStack item = new ItemStack(Material.COMPASS);
        CompassMeta meta = (CompassMeta) item.getItemMeta();
        meta.getPersistentDataContainer().set(compassKey, PersistentDataType.BYTE, (byte) 1);
        Faction faction = plugin.getFactionService().getFaction(player);
        List<CompassTarget> targets = new ArrayList<>();
        if (faction != null) {
            Location spawn = plugin.getPylonService().getFactionSpawn(faction);
            if (spawn != null) targets.add(new CompassTarget("Faction Spawn", spawn));
            Location rally = plugin.getRallyService() == null ? null : plugin.getRallyService().getActiveTarget(faction.id());
            if (rally != null) targets.add(new CompassTarget("Active Rally", rally));
            List<Pylon> pylons = new ArrayList<>(plugin.getPylonService().getFactionPylons(faction.id()));
            // Sorting by type name and then id keeps the order the same across rebuilds, so
            // cycling visits pylons in a stable sequence.
            pylons.sort(Comparator.comparing((Pylon pylon) -> pylon.type().name()).thenComparingLong(Pylon::id));
            for (Pylon pylon : pylons) {
                // The pylon of type MAIN is labelled as the City Crystal; every other pylon is
                // named by its id.
                String name = pylon.type().name().equals("MAIN") ? "City Crystal" : "Frontier Pylon #" + pylon.id();
                targets.add(new CompassTarget(name, pylon.location()));
            }
        }
        // Example: with 4 targets, index 4 wraps to 0 and -1 becomes 0; with no targets the index
        // is -1 and nothing is selected.
        int index = targets.isEmpty() ? -1 : Math.floorMod(requestedIndex < 0 ? 0 : requestedIndex, targets.size());
        CompassTarget selected = index < 0 ? null : targets.get(index);
        Location target = selected == null ? null : selected.location();
        String targetName = selected == null ? "No target" : selected.name();
        meta.displayName(Text.item((faction == null ? Colors.AQUA : faction.color()) + "◆ Faction Compass ◆"));
        List<String> lore = new ArrayList<>();
        lore.add(Colors.GRAY + "Target: " + Colors.WHITE + targetName);
        // The lodestone is set only when the target is in the holder's current world; otherwise
        // the lore just reports the other world.
        if (target != null && target.getWorld() != null && target.getWorld().equals(player.getWorld())) {
            meta.setLodestone(target);
            meta.setLodestoneTracked(false);
            lore.add(Colors.DARK_GRAY + "Right-click to cycle targets. No teleport.");
        } else if (target != null) {
            lore.add(Colors.YELLOW + "Target is in another world.");
            lore.add(Colors.DARK_GRAY + "Right-click to cycle targets. No teleport.");
        } else {
            lore.add(Colors.YELLOW + "No faction target is available yet.");
        }
        meta.lore(Text.lore(lore));
        // Stores the wrapped index rather than the requested one, so the next cycle continues from
        // the target actually shown.
        meta.getPersistentDataContainer().set(targetKey, PersistentDataType.INTEGER, index);
        int model = plugin.getConfig().getInt("items.faction-compass.custom-model-data", 0);
        // Custom model data is applied only for a positive configured value; 0 leaves the vanilla
        // look.
        if (model > 0) ItemMetaUtil.applyCustomModelData(meta, model);
        item.setItemMeta(meta);
        return item;
    }

    private record CompassTarget(String name, Location location) {}
}
