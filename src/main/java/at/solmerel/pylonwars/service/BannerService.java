/*
 * Lets a faction leader register the banner in their hand as the faction banner, and shows that
 * banner as an item display floating above each of the faction's pylons. registerHeldBanner stores
 * a one-item copy in the database, then refreshFaction redraws every pylon of that faction.
 * spawnOrRefresh reads the banner back through getBanner, which has fallbacks. Stored values are
 * the "v2:" prefix followed by Base64 of the item's serialized bytes.
 */
package at.solmerel.pylonwars.service;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.model.Faction;
import at.solmerel.pylonwars.model.Pylon;
import at.solmerel.pylonwars.util.DisplayUtil;

import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class BannerService {
    private static final String MODERN_PREFIX = "v2:";
    private final PylonWarsPlugin plugin;

    public BannerService(PylonWarsPlugin plugin) { this.plugin = plugin; }

    @SuppressWarnings("removal")
    public boolean registerHeldBanner(Player player) {
        // Returns false when the feature is disabled or the player is not a leader, so the caller
        // can tell that nothing was saved.
        if (!plugin.getConfig().getBoolean("faction-banner.enabled", true) || !plugin.getFactionService().isLeader(player)) return false;
        ItemStack held = player.getInventory().getItemInMainHand();
        // Any material whose name ends in _BANNER passes; an empty hand or any other item returns
        // false.
        if (!held.getType().name().endsWith("_BANNER")) return false;
        Faction faction = plugin.getFactionService().getFaction(player);
        if (faction == null) return false;
        // The clone leaves the player's own stack untouched, and the amount is set to 1 so a held
        // stack is stored as a single banner.
        ItemStack copy = held.clone(); copy.setAmount(1);
        String data = encode(copy);
        plugin.getDatabase().saveBanner(faction.id(), held.getType().name(), data);
        refreshFaction(faction.id());
        plugin.getChronicleService().record("banner", faction.displayName() + " registered its faction banner.", false);
        return true;
    }

    @SuppressWarnings("removal")
    public ItemStack getBanner(String factionId) {
        var data = plugin.getDatabase().getBanner(factionId);
        // A faction with no stored banner shows a plain white banner.
        if (data == null) return new ItemStack(Material.WHITE_BANNER);
        try { return decode(data.data()); }
        catch (RuntimeException ignored) { Material mat = Material.matchMaterial(data.material()); return new ItemStack(mat == null ? Material.WHITE_BANNER : mat); }
    }

    public void refreshFaction(String factionId) { for (Pylon pylon : plugin.getPylonService().getFactionPylons(factionId)) spawnOrRefresh(pylon); }
    public void spawnOrRefresh(Pylon pylon) {
        // Returns early, spawning nothing, when DisplayUtil.entitiesReady reports false for the
        // base location.
        Location base = pylon.location(); if (!DisplayUtil.entitiesReady(base)) return;
        // The tag is unique per pylon id, so later refreshes find the same display instead of
        // spawning another.
        String tag = "pylonwars:banner:" + pylon.id();
        ItemStack banner = getBanner(pylon.factionId());
        ItemDisplay existing = DisplayUtil.dedupe(DisplayUtil.findTagged(base, tag));
        // An existing display is updated in place, so each pylon keeps one banner display.
        if (existing != null) { existing.setItemStack(banner); return; }
        // The 0.5 offsets center the display on the block, and 2.65 raises it above the base.
        base.getWorld().spawn(base.clone().add(0.5, 2.65, 0.5), ItemDisplay.class, display -> {
            display.setItemStack(banner);
            display.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
            // Persistent, so the display is saved with the chunk. The tag is what findTagged looks
            // for on later refreshes.
            display.setInvulnerable(true); display.setPersistent(true); display.addScoreboardTag(tag);
        });
    }

    private String encode(ItemStack item) { return MODERN_PREFIX + Base64.getEncoder().encodeToString(item.serializeAsBytes()); }
    private ItemStack decode(String value) {
        // Only the Paper-native modern item-stack format is accepted.
        if (!value.startsWith(MODERN_PREFIX)) throw new IllegalStateException("Unsupported faction banner format");
        return ItemStack.deserializeBytes(Base64.getDecoder().decode(value.substring(MODERN_PREFIX.length())));
    }
}
