/*
 * Prints each faction's PvP kills and deaths from the database, then a short list of recent
 * conflict entries from the chronicle, to any sender. Arguments are ignored and the command always
 * reports success.
 */
package at.solmerel.pylonwars.command;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.model.Faction;
import at.solmerel.pylonwars.util.Colors;
import at.solmerel.pylonwars.util.Text;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public final class RivalryCommand implements CommandExecutor {
    private final PylonWarsPlugin plugin;

    public RivalryCommand(PylonWarsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        sender.sendMessage(Text.of(Colors.RED + "⚔ Pylon Wars Rivalry"));
        // Two database lookups per faction, one for kills and one for deaths, in the order
        // getFactions returns them.
        for (Faction faction : plugin.getFactionService().getFactions()) {
            sender.sendMessage(Text.of(faction.color() + faction.displayName() + Colors.GRAY + " — PvP " + Colors.WHITE + plugin.getDatabase().getFactionKills(faction.id()) + Colors.GRAY + " / deaths " + Colors.WHITE + plugin.getDatabase().getFactionDeaths(faction.id())));
        }
        sender.sendMessage(Text.of(Colors.GRAY + "Recent conflict:"));
        // Only the latest eight chronicle entries are fetched before filtering. Entries whose key
        // starts with "pvp", or contains "siege" or "bounty", are kept, so between zero and eight
        // lines are shown.
        plugin.getDatabase().getChronicle(8).stream()
                .filter(e -> e.eventKey().startsWith("pvp") || e.eventKey().contains("siege") || e.eventKey().contains("bounty"))
                .forEach(e -> sender.sendMessage(Text.of(Colors.DARK_GRAY + "- " + Colors.WHITE + e.message())));
        return true;
    }
}
