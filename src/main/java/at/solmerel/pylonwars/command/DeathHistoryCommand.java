/*
 * Shows one page of a player's recorded Pylon deaths, eight per page, using counts and entries
 * read from the database service. resolveTarget first decides whose history and which page is
 * wanted, returning null after it has already told the sender why it refused. onCommand then
 * compares the detailed entry count with the overall Pylon death count to report deaths that have
 * no stored details, clamps the page, and prints each entry's id, time, cause, optional source and
 * location. Viewing another player's history, and tab-completing names, requires the
 * pylonwars.admin permission.
 */
package at.solmerel.pylonwars.command;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.service.DatabaseService;
import at.solmerel.pylonwars.util.Colors;
import at.solmerel.pylonwars.util.Text;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class DeathHistoryCommand implements CommandExecutor, TabCompleter {
    /**
     * Entries per page; it drives both the page count and the query offset.
     */
    private static final int PAGE_SIZE = 8;
    /**
     * Timestamps are rendered in the server's default time zone, so the same entry shows a
     * different clock time on servers set to other zones.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm")
            .withLocale(Locale.ROOT)
            .withZone(ZoneId.systemDefault());

    private final PylonWarsPlugin plugin;

    public DeathHistoryCommand(PylonWarsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Target target = resolveTarget(sender, args);
        // resolveTarget has already messaged the sender, so returning true just stops without
        // Bukkit printing the command's usage text.
        if (target == null) return true;

        int total = plugin.getDatabase().getDeathHistoryCount(target.uuid());
        int recordedTotal = plugin.getDatabase().getPylonDeaths(target.uuid());
        // Deaths counted before detailed entries were stored
        int historical = Math.max(0, recordedTotal - total);
        // Worked example: 17 detailed entries give ceil(17 / 8) = 3 pages, and zero entries still
        // give one page so the header never reads 1/0. With 20 recorded Pylon deaths, historical
        // above is 20 - 17 = 3; it is floored at zero if detailed entries outnumber the recorded
        // total.
        int pages = Math.max(1, (int) Math.ceil(total / (double) PAGE_SIZE));
        // A page past the end is clamped, e.g. page 5 of 3 shows page 3 with offset (3 - 1) * 8 =
        // 16, holding only the last entry; the lower bound of 1 comes from parsePage.
        int page = Math.min(target.page(), pages);
        int offset = (page - 1) * PAGE_SIZE;

        // Player-supplied text such as names, causes, sources and world names goes through
        // Text.escape before being placed in formatted output.
        sender.sendMessage(Text.of(Colors.DARK_PURPLE + "◆ Pylon Wars — Death History: " + Colors.WHITE + Text.escape(target.name())));
        sender.sendMessage(Text.of(Colors.GRAY + "Detailed entries: " + Colors.WHITE + total + Colors.GRAY
                + " | Historical without details: " + Colors.WHITE + historical
                + Colors.GRAY + " | Page " + Colors.WHITE + page + "/" + pages));

        List<DatabaseService.DeathHistoryEntry> entries = plugin.getDatabase().getDeathHistory(target.uuid(), PAGE_SIZE, offset);
        // Because the page is clamped to the counted total, an empty result here means the player
        // has no detailed entries, not that the page number was too high.
        if (entries.isEmpty()) {
            sender.sendMessage(Text.of(Colors.GRAY + "No detailed Pylon deaths have been recorded yet."));
            if (historical > 0) {
                sender.sendMessage(Text.of(Colors.DARK_GRAY
                        + "The earlier " + historical + " death(s) are attributed to this player, "
                        + "but cause, location and time were never stored."));
            }
            return true;
        }
        for (DatabaseService.DeathHistoryEntry entry : entries) {
            // A null or blank source adds no suffix, so the line then ends at the cause.
            String source = entry.source() == null || entry.source().isBlank()
                    ? ""
                    : " by " + Text.escape(entry.source());
            sender.sendMessage(Text.of(Colors.GRAY + "#" + entry.id()
                    + " " + Colors.WHITE + TIME_FORMAT.format(Instant.ofEpochMilli(entry.createdAt()))
                    + Colors.DARK_GRAY + " — " + Colors.RED + Text.escape(entry.cause()) + source));
            sender.sendMessage(Text.of(Colors.DARK_GRAY + "   " + Text.escape(entry.world())
                    + " @ " + entry.x() + ", " + entry.y() + ", " + entry.z()));
        }
        return true;
    }

    /**
     * Returns null whenever it has already sent the sender an error, so the caller must stop
     * without further output.
     */
    private Target resolveTarget(CommandSender sender, String[] args) {
        // A numeric first argument is a page of the sender's own history
        if (args.length == 0 || isInteger(args[0])) {
            if (sender instanceof Player player) {
                // A page argument exists only in this own-history form, as args[0]; a value such
                // as -2 passes isInteger and is raised to page 1 by parsePage.
                int page = args.length == 0 ? 1 : parsePage(args[0]);
                return new Target(player.getUniqueId(), player.getName(), page);
            }
            // The console has no history of its own, so a bare number or an empty argument list
            // cannot be resolved for it.
            sender.sendMessage(Text.of(Colors.RED + "Console usage: /deathhistory <player> [page]"));
            return null;
        }

        // The permission check comes before the database lookup, so a non-admin gets the same
        // refusal whether or not the name exists.
        if (!sender.hasPermission("pylonwars.admin")) {
            sender.sendMessage(Text.of(Colors.RED + "Only admins can inspect another player's detailed death history."));
            return null;
        }

        UUID uuid = plugin.getDatabase().findPlayerUuid(args[0]);
        if (uuid == null) {
            sender.sendMessage(Text.of(Colors.RED + "No Pylon Wars player found with that name."));
            return null;
        }
        // The stored name is preferred for display; the typed argument is used only when none is
        // stored.
        String name = plugin.getDatabase().getPlayerName(uuid);
        int page = args.length >= 2 ? parsePage(args[1]) : 1;
        return new Target(uuid, name == null ? args[0] : name, page);
    }

    /**
     * Never returns less than 1, and non-numeric text also yields page 1 instead of an error.
     */
    private int parsePage(String value) {
        try {
            return Math.max(1, Integer.parseInt(value));
        } catch (NumberFormatException ignored) {
            return 1;
        }
    }

    /**
     * Values outside the int range fail parsing, so they are treated as a player name rather than
     * a page.
     */
    private boolean isInteger(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggestions go only to admins, since only they may name another player; names come from
        // online players, matched case-insensitively by prefix but returned with their original
        // capitalisation.
        if (!sender.hasPermission("pylonwars.admin") || args.length != 1) {
            return List.of();
        }
        String prefix = args[0].toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) {
                matches.add(player.getName());
            }
        }
        return matches;
    }

    /**
     * Whose history to show, the name used in the header, and the requested page before clamping.
     */
    private record Target(UUID uuid, String name, int page) {}
}
