/*
 * Builds the written guide book, with title, author and optional custom model data taken from
 * config and a page naming the player's faction. It hands the book out once per player on first
 * assignment, using a database flag to remember delivery. It can also strip matching copies from a
 * player's storage slots. giveIfNeeded sets that flag only after give actually placed the book, so
 * a full inventory leads to another attempt on a later call.
 */
package at.solmerel.pylonwars.service;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.model.Faction;
import at.solmerel.pylonwars.util.Colors;
import at.solmerel.pylonwars.util.ItemMetaUtil;
import at.solmerel.pylonwars.util.Text;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

public final class GuideService {
    private final PylonWarsPlugin plugin;

    public GuideService(PylonWarsPlugin plugin) { this.plugin = plugin; }

    /**
     * Both config flags default to true. The database flag is set only when give returns true, so
     * a player with a full inventory is retried on a later call.
     */
    public void giveIfNeeded(Player player) {
        if (!plugin.getConfig().getBoolean("intro-book.enabled", true)) return;
        if (!plugin.getConfig().getBoolean("intro-book.give-on-first-assignment", true)) return;
        if (plugin.getDatabase().hasReceivedIntroBook(player.getUniqueId())) return;
        if (give(player)) plugin.getDatabase().markIntroBookReceived(player.getUniqueId());
    }

    public void removeGuideCopies(Player player) {
        // Copies are recognized by book type plus a title and author equal to the components built
        // from the current config. A book given under an older title or author no longer matches,
        // while any other written book with the same title and author is removed too.
        Component expectedTitle = Text.of(plugin.getConfig().getString("intro-book.title", "Pylon Wars Guide"));
        Component expectedAuthor = Text.of(plugin.getConfig().getString("intro-book.author", "Guide Keeper"));
        ItemStack[] contents = player.getInventory().getStorageContents();
        boolean changed = false;
        // Only storage contents are scanned; storage starts at inventory slot 0, so each index can
        // be passed straight to setItem.
        for (int slot = 0; slot < contents.length; slot++) {
            ItemStack item = contents[slot];
            if (item != null && item.getType() == Material.WRITTEN_BOOK
                    && item.getItemMeta() instanceof BookMeta meta
                    && expectedTitle.equals(meta.title())
                    && expectedAuthor.equals(meta.author())) {
                player.getInventory().setItem(slot, null);
                changed = true;
            }
        }
        // The client inventory is resent only when at least one book was removed.
        if (changed) player.updateInventory();
    }

    /**
     * addItem returns the stacks that did not fit. For this single book, a non-empty result means
     * nothing was added, so the call reports false and tells the player to free a slot.
     */
    public boolean give(Player player) {
        Faction faction = plugin.getFactionService().getFaction(player);
        ItemStack book = createBook(faction);
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(book);
        if (!leftovers.isEmpty()) {
            player.sendMessage(Text.of(Colors.YELLOW + "Your inventory is full. Free a slot and use /guide to receive the Pylon Wars guide."));
            return false;
        }
        player.sendMessage(Text.of(Colors.GOLD + "You received the Pylon Wars guide. Use /guide if you lose it."));
        return true;
    }

    /**
     * A null faction is allowed; the first page then says "a faction".
     */
    public ItemStack createBook(Faction faction) {
        ItemStack item = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) item.getItemMeta();
        String author = plugin.getConfig().getString("intro-book.author", "Guide Keeper");
        String title = plugin.getConfig().getString("intro-book.title", "Pylon Wars Guide");
        meta.author(Text.of(author));
        meta.title(Text.of(title));
        meta.pages(List.of(
                page("Welcome to Pylon Wars", "You were randomly assigned to " + factionName(faction) + ".\n\nVanilla Minecraft stays the main game. Pylon Wars adds teams, territory and reasons to clash."),
                page("Choose a Leader", "Every faction elects a City Leader.\n\n/f vote <player>\n/f election\n\nWhen the election resolves, the leader receives the City Crystal."),
                page("City Crystal", "Place the City Crystal to found your city and create protected territory. Once placed, it becomes your faction spawn and death respawn point.\n\nComplete missions and earn Pylon XP to expand it."),
                page("Territory", "Enemies may enter your territory, but protected actions are restricted. Detection upgrades warn your team when intruders cross the border."),
                page("Sieges", "Main cities cannot be permanently stolen. Losing a city siege costs progress and grants recovery protection. Frontier Pylons can change ownership."),
                page("Chat", "/tc <msg> faction chat\n/lc <msg> nearby chat\n/gc <msg> global chat\n/chat <channel> switches your default channel."),
                page("Faction Compass", "You receive a compass after entering Pylon Wars. It never teleports you. Right-click cycles your City Crystal and Frontier Pylons; left-click only keeps tracking.\n\n/compass gives you a replacement while inside Pylon Wars."),
                page("Bounties", "Enemy kill streaks create Civilization XP bounties. Taking down a wanted player rewards your faction, not overpowered personal loot."),
                page("Ancient Shrines", "Neutral shrines can be attuned for a temporary Civilization XP bonus. They are small conflict points, not permanent claims."),
                page("World Milestones", "Major first discoveries are announced server-wide: Nether, Warden, The End, Dragon and Wither. Exploration can become part of the server story."),
                page("The End", "The End is locked at season start. It opens after active Pylon Wars playtime with a server-wide awakening event, giving every faction a fair chance at the Dragon."),
                page("Dragon Egg", "The Dragon Egg is an endgame civilization resource. Your leader can use it for a Crystal Ascension, a long protection ward, or a Frontier Pylon.\n\n/season shows persistent stats.")
        ));
        // The default 0, or any negative value, leaves the custom model data unset.
        int model = plugin.getConfig().getInt("intro-book.custom-model-data", 0);
        if (model > 0) ItemMetaUtil.applyCustomModelData(meta, model);
        item.setItemMeta(meta);
        return item;
    }

    private String factionName(Faction faction) {
        return faction == null ? "a faction" : faction.displayName();
    }

    private Component page(String heading, String body) {
        // RESET comes after the bold heading so bold does not carry into the black body text.
        return Text.of("" + Colors.DARK_PURPLE + Colors.BOLD + heading + "\n\n" + Colors.RESET + Colors.BLACK + body);
    }
}
