/*
 * Prints a chronicle header followed by up to 20 entries from getChronicle(20), in the order
 * returned. Each entry shows its formatted timestamp and its message.
 */
package at.solmerel.pylonwars.command;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.service.DatabaseService;
import at.solmerel.pylonwars.util.Colors;
import at.solmerel.pylonwars.util.Text;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public final class HistoryCommand implements CommandExecutor {
    private final PylonWarsPlugin plugin;
    /**
     * The pattern has no year and uses the server's default time zone, so console and players see
     * the same local time.
     */
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM HH:mm").withZone(ZoneId.systemDefault());
    public HistoryCommand(PylonWarsPlugin plugin) { this.plugin = plugin; }

    /**
     * No sender check is made, so the console can read the chronicle too.
     */
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        sender.sendMessage(Text.of(Colors.DARK_PURPLE + "◆ Pylon Wars Chronicle"));
        for (DatabaseService.ChronicleEntry entry : plugin.getDatabase().getChronicle(20)) {
            sender.sendMessage(Text.of(Colors.DARK_GRAY + formatter.format(Instant.ofEpochMilli(entry.createdAt())) + Colors.GRAY + " — " + Colors.WHITE + entry.message()));
        }
        return true;
    }
}
