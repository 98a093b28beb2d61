/*
 * Prints a short death summary for the sender or for a named player: the Pylon death count, the
 * season PvP death count, and how many Pylon deaths lack a detailed history entry. resolveTarget
 * picks the player, trying the database first and an exactly named online player second, and
 * returns null after messaging the sender when nobody matches. Unlike the detailed history
 * command, looking up another player needs no permission here, and tab completion offers online
 * player names to every sender.
 */
package at.solmerel.pylonwars.command;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.util.Colors;
import at.solmerel.pylonwars.util.Text;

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

public final class DeathsCommand implements CommandExecutor, TabCompleter {
    private final PylonWarsPlugin plugin;

    public DeathsCommand(PylonWarsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Target target = resolveTarget(sender, args);
        if (target == null) return true;

        int pylonDeaths = plugin.getDatabase().getPylonDeaths(target.uuid());
        int pvpDeaths = plugin.getDatabase().getDeaths(target.uuid());
        int detailedDeaths = plugin.getDatabase().getDeathHistoryCount(target.uuid());
        // Same derivation as the history view: 5 Pylon deaths with 3 detailed entries gives 2
        // historical; a negative difference is floored to 0, which hides the line below.
        int historicalDeaths = Math.max(0, pylonDeaths - detailedDeaths);

        sender.sendMessage(Text.of(Colors.DARK_PURPLE + "◆ Pylon Wars — Deaths: " + Colors.WHITE + Text.escape(target.name())));
        sender.sendMessage(Text.of(Colors.GRAY + "Pylon deaths: " + Colors.WHITE + pylonDeaths
                + Colors.GRAY + " | Season PvP deaths: " + Colors.WHITE + pvpDeaths));
        if (historicalDeaths > 0) {
            sender.sendMessage(Text.of(Colors.DARK_GRAY + "Historical Pylon deaths without details: " + historicalDeaths));
        }

        // The pointer to /deathhistory appears only when viewing one's own stats, because that
        // command without arguments shows the sender's own history.
        if (sender instanceof Player player && player.getUniqueId().equals(target.uuid())) {
            sender.sendMessage(Text.of(Colors.DARK_GRAY + "Your detailed history: " + Colors.WHITE + "/deathhistory"));
        }
        return true;
    }

    private Target resolveTarget(CommandSender sender, String[] args) {
        // No argument means the sender's own stats, which the console cannot have.
        if (args.length == 0) {
            if (sender instanceof Player player) {
                return new Target(player.getUniqueId(), player.getName());
            }
            sender.sendMessage(Text.of(Colors.RED + "Console usage: /deaths <player>"));
            return null;
        }

        // Fall back to online players not yet stored in the database
        UUID uuid = plugin.getDatabase().findPlayerUuid(args[0]);
        if (uuid == null) {
            // Only an exact name resolves here, so a partial name still ends in the not-found
            // message.
            Player online = Bukkit.getPlayerExact(args[0]);
            if (online != null) uuid = online.getUniqueId();
        }
        if (uuid == null) {
            sender.sendMessage(Text.of(Colors.RED + "No Pylon Wars player found with that name."));
            return null;
        }

        // Display name order: the stored name, then the live name of an online player with that
        // UUID, then the argument as typed.
        String name = plugin.getDatabase().getPlayerName(uuid);
        Player online = Bukkit.getPlayer(uuid);
        if (name == null && online != null) name = online.getName();
        return new Target(uuid, name == null ? args[0] : name);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed, by case-insensitive prefix against online player
        // names.
        if (args.length != 1) return List.of();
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
     * Holds only the UUID and a display name, as this summary has no pages.
     */
    private record Target(UUID uuid, String name) {}
}
