/*
 * Builds 27-slot chest menus for a pylon and handles clicks in them. The main menu shows a status
 * beacon to everyone. The owning faction also gets upgrade, mission and Dragon Egg buttons, while
 * anyone else gets a challenge button. A second mode offers three Dragon Egg actions. Each
 * inventory carries a PylonMenuHolder that records the pylon id and mode. handleClick recognises
 * menus only by that holder, re-reads the pylon by id and dispatches on the raw slot to
 * PylonService or SiegeService. After most owner actions the menu is rebuilt from fresh data.
 */
package at.solmerel.pylonwars.menu;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.model.Faction;
import at.solmerel.pylonwars.model.Pylon;
import at.solmerel.pylonwars.model.PylonType;
import at.solmerel.pylonwars.service.FactionService;
import at.solmerel.pylonwars.service.PylonService;
import at.solmerel.pylonwars.service.SiegeService;
import at.solmerel.pylonwars.util.Colors;
import at.solmerel.pylonwars.util.Text;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class PylonMenuService {
    private final PylonWarsPlugin plugin;
    private final PylonService pylonService;
    private final FactionService factionService;
    private final SiegeService siegeService;

    public PylonMenuService(PylonWarsPlugin plugin, PylonService pylonService, FactionService factionService, SiegeService siegeService) {
        this.plugin = plugin;
        this.pylonService = pylonService;
        this.factionService = factionService;
        this.siegeService = siegeService;
    }

    /**
     * Each call creates a new holder and inventory, which is how refresh re-renders after a
     * change.
     */
    public void open(Player player, Pylon pylon) {
        PylonMenuHolder holder = new PylonMenuHolder(pylon.id(), Mode.MAIN);
        Inventory inventory = Bukkit.createInventory(holder, 27, Text.of("Pylon Wars • " + pylon.id()));
        // The holder must exist before createInventory, so its inventory field is set afterwards;
        // getInventory returns null until this line runs.
        holder.inventory = inventory;
        renderMain(player, pylon, inventory);
        player.openInventory(inventory);
    }

    public void openDragonEgg(Player player, Pylon pylon) {
        PylonMenuHolder holder = new PylonMenuHolder(pylon.id(), Mode.DRAGON_EGG);
        Inventory inventory = Bukkit.createInventory(holder, 27, Text.of("Dragon Egg • City Crystal"));
        holder.inventory = inventory;
        // Slots 11, 13 and 15 must match the slot checks in handleClick. Config values are read
        // each time the menu opens.
        inventory.setItem(11, item(Material.NETHER_STAR, Colors.LIGHT_PURPLE + "Ascend Crystal", List.of(
                Colors.GRAY + "+" + plugin.getConfig().getInt("territory.ascension-radius-bonus", 50) + " permanent territory radius",
                Colors.GRAY + "+1 upgrade point",
                Colors.DARK_GRAY + "Consumes the Dragon Egg"
        )));
        inventory.setItem(13, item(Material.TOTEM_OF_UNDYING, Colors.AQUA + "Eternal Ward", List.of(
                Colors.GRAY + "Protect the City Crystal for " + plugin.getConfig().getLong("dragon-egg.eternal-ward-hours", 72) + " hours",
                Colors.DARK_GRAY + "Consumes the Dragon Egg"
        )));
        inventory.setItem(15, item(Material.LODESTONE, Colors.GOLD + "Found Frontier Outpost", List.of(
                Colors.GRAY + "Convert the Dragon Egg into a Frontier Pylon",
                Colors.GRAY + "Outposts create territory and can be captured",
                Colors.DARK_GRAY + "Consumes the Dragon Egg"
        )));
        player.openInventory(inventory);
    }

    public boolean handleClick(InventoryClickEvent event) {
        // Returns false for inventories this service does not own. True means the click belonged
        // to a pylon menu.
        if (!(event.getInventory().getHolder() instanceof PylonMenuHolder holder)) {
            return false;
        }

        // The click is cancelled before any other check, so items cannot be moved even when the
        // clicker is not a player or the pylon is gone.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return true;
        }

        // The pylon is looked up again by id because the menu may be stale. If the pylon has been
        // removed, the menu just closes.
        Pylon pylon = pylonService.getPylon(holder.pylonId);
        if (pylon == null) {
            player.closeInventory();
            return true;
        }

        // Raw slots 0–26 address the 27-slot menu. Clicks in the player's own inventory have raw
        // slots 27 and up, match no branch, and stay cancelled.
        int slot = event.getRawSlot();
        // The menu closes only when an action reports success, so a failed attempt leaves the
        // choices open.
        if (holder.mode == Mode.DRAGON_EGG) {
            if (slot == 11) {
                if (pylonService.ascendWithDragonEgg(player, pylon)) {
                    player.closeInventory();
                }
            } else if (slot == 13) {
                if (pylonService.wardWithDragonEgg(player, pylon)) {
                    player.closeInventory();
                }
            } else if (slot == 15) {
                if (pylonService.createOutpostWithDragonEgg(player, pylon)) {
                    player.closeInventory();
                }
            }
            return true;
        }

        Faction playerFaction = factionService.getFaction(player);
        // Faction ids are compared case-insensitively, the same test renderMain uses, so the
        // active buttons match the ones drawn.
        boolean own = playerFaction != null && playerFaction.id().equalsIgnoreCase(pylon.factionId());

        if (own) {
            // Frontier pylons still show items in slots 10, 12 and 14, but the MAIN check makes
            // clicks on them do nothing.
            if (slot == 10 && pylon.type() == PylonType.MAIN) {
                pylonService.upgrade(player, pylon, "detection");
                refresh(player, pylon.id());
            } else if (slot == 12 && pylon.type() == PylonType.MAIN) {
                pylonService.upgrade(player, pylon, "aura");
                refresh(player, pylon.id());
            } else if (slot == 14 && pylon.type() == PylonType.MAIN) {
                pylonService.upgrade(player, pylon, "ward");
                refresh(player, pylon.id());
            } else if (slot == 16 && pylon.type() == PylonType.MAIN) {
                // The result is a count: 5 gives "Contributed 5 mission items.", while 0 gives the
                // yellow notice.
                int contributed = pylonService.contribute(player, pylon);
                player.sendMessage(Text.of(contributed > 0 ? Colors.GREEN + "Contributed " + contributed + " mission items." : Colors.YELLOW + "You have no currently required mission items."));
                refresh(player, pylon.id());
            } else if (slot == 22 && pylon.type() == PylonType.MAIN) {
                // Replaces the menu with a DRAGON_EGG-mode inventory for the same pylon.
                openDragonEgg(player, pylon);
            }
        } else if (slot == 13) {
            String error = siegeService.challenge(player, pylon);
            if (error != null) {
                player.sendMessage(Text.of(Colors.RED + error));
            }
            player.closeInventory();
        }
        return true;
    }

    /**
     * Reloads the pylon so the rebuilt menu shows the new values. If the pylon has vanished, the
     * current inventory stays open unchanged.
     */
    private void refresh(Player player, long pylonId) {
        Pylon current = pylonService.getPylon(pylonId);
        if (current != null) {
            open(player, current);
        }
    }

    private void renderMain(Player player, Pylon pylon, Inventory inventory) {
        Faction owner = factionService.getFaction(pylon.factionId());
        Faction playerFaction = factionService.getFaction(player);
        boolean own = playerFaction != null && playerFaction.id().equalsIgnoreCase(pylon.factionId());
        // Falls back to the raw faction id when the owning faction is not found.
        String ownerName = owner == null ? pylon.factionId() : owner.displayName();

        List<String> status = new ArrayList<>();
        status.add(Colors.GRAY + "Owner: " + Colors.WHITE + ownerName);
        status.add(Colors.GRAY + "Type: " + Colors.WHITE + (pylon.type() == PylonType.MAIN ? "City Crystal" : "Frontier Pylon"));
        status.add(Colors.GRAY + "Level: " + Colors.WHITE + pylon.level());
        status.add(Colors.GRAY + "XP: " + Colors.WHITE + pylon.xp());
        status.add(Colors.GRAY + "Territory: " + Colors.WHITE + pylonService.getRadius(pylon) + " blocks");
        status.add(Colors.GRAY + "Protection: " + Colors.WHITE + pylonService.protectionText(pylon));
        status.add(Colors.GRAY + "Siege: " + Colors.WHITE + siegeService.status(pylon));
        if (pylon.type() == PylonType.MAIN) {
            status.add(Colors.GRAY + "Upgrade points: " + Colors.WHITE + pylon.upgradePoints());
        }
        inventory.setItem(4, item(Material.BEACON, Colors.LIGHT_PURPLE + "◆ " + ownerName + " Pylon", status));

        if (own) {
            // Levels shown are the effective ones from PylonService. For frontier pylons the lore
            // says they are inherited from the City Crystal.
            inventory.setItem(10, item(Material.ECHO_SHARD, Colors.AQUA + "Intruder Detection " + pylonService.getEffectiveDetectionLevel(pylon), List.of(
                    Colors.GRAY + "L1: intrusion alert",
                    Colors.GRAY + "L2: direction",
                    Colors.GRAY + "L3: player name",
                    Colors.GRAY + "L4: approximate distance",
                    pylon.type() == PylonType.MAIN ? Colors.DARK_GRAY + "Leader click: spend 1 upgrade point" : Colors.DARK_GRAY + "Inherited from the City Crystal"
            )));
            inventory.setItem(12, item(Material.BLAZE_POWDER, Colors.GOLD + "Civilization Aura " + pylonService.getEffectiveAuraLevel(pylon), List.of(
                    Colors.GRAY + "Buffs citizens inside owned territory.",
                    Colors.GRAY + "Higher levels improve the aura; level 3 empowers the leader.",
                    pylon.type() == PylonType.MAIN ? Colors.DARK_GRAY + "Leader click: spend 1 upgrade point" : Colors.DARK_GRAY + "Inherited from the City Crystal"
            )));
            // Lore uses the configured seconds per level, 60 when the key is absent.
            inventory.setItem(14, item(Material.SHIELD, Colors.GREEN + "Siege Ward " + pylonService.getEffectiveWardLevel(pylon), List.of(
                    Colors.GRAY + "+" + plugin.getConfig().getInt("siege.ward-extra-capture-seconds-per-level", 60) + "s capture time per level",
                    pylon.type() == PylonType.MAIN ? Colors.DARK_GRAY + "Leader click: spend 1 upgrade point" : Colors.DARK_GRAY + "Inherited from the City Crystal"
            )));
            if (pylon.type() == PylonType.MAIN) {
                // The list is copied so the click hint can be appended without altering the list
                // PylonService returned.
                List<String> missionLore = new ArrayList<>(pylonService.missionLore(pylon));
                missionLore.add(Colors.DARK_GRAY + "Click to contribute matching inventory items.");
                inventory.setItem(16, item(Material.WRITABLE_BOOK, Colors.YELLOW + "Community Missions", missionLore));
                inventory.setItem(22, item(Material.DRAGON_EGG, Colors.LIGHT_PURPLE + "Dragon Egg Ritual", List.of(
                        Colors.GRAY + "Leader only: Ascend, Ward or create an Outpost.",
                        Colors.DARK_GRAY + "Click to choose. Requires a Dragon Egg."
                )));
            }
        } else {
            inventory.setItem(13, item(Material.IRON_SWORD, Colors.RED + "Challenge Pylon", List.of(
                    Colors.GRAY + "Start a siege against this pylon.",
                    Colors.GRAY + "Protection: " + pylonService.protectionText(pylon),
                    Colors.DARK_GRAY + "Click to challenge"
            )));
        }
    }

    /**
     * Wraps a material with a display name and lore converted through Text.
     */
    private ItemStack item(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Text.item(name));
        meta.lore(Text.lore(lore));
        item.setItemMeta(meta);
        return item;
    }

    public enum Mode {
        MAIN,
        DRAGON_EGG
    }

    /**
     * Marks an inventory as a pylon menu and remembers which pylon and mode it shows. handleClick
     * reads both fields.
     */
    public static final class PylonMenuHolder implements InventoryHolder {
        private final long pylonId;
        private final Mode mode;
        private Inventory inventory;

        public PylonMenuHolder(long pylonId, Mode mode) {
            this.pylonId = pylonId;
            this.mode = mode;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
