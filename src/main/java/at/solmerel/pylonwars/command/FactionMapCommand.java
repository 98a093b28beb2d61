/*
 * Lists the enemy civilizations the caller's faction has discovered, one line each with the
 * faction's colored name and the x, z and world of its main pylon. The discovered ids come from
 * the database and are resolved through the faction and pylon services.
 */
package at.solmerel.pylonwars.command;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.model.Faction;
import at.solmerel.pylonwars.model.Pylon;
import at.solmerel.pylonwars.util.Colors;
import at.solmerel.pylonwars.util.Text;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class FactionMapCommand implements CommandExecutor {
    private final PylonWarsPlugin plugin;
    public FactionMapCommand(PylonWarsPlugin plugin) { this.plugin = plugin; }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A non-player sender gets no reply at all, and true is returned so no usage text is
        // printed.
        if (!(sender instanceof Player player)) return true;
        Faction own = plugin.getFactionService().getFaction(player);
        if (own == null) { player.sendMessage(Text.of(Colors.RED + "You are not in a faction.")); return true; }
        player.sendMessage(Text.of(Colors.AQUA + "◆ Faction Intelligence"));
        List<String> discovered = plugin.getDatabase().getDiscoveredFactions(own.id());
        if (discovered.isEmpty()) { player.sendMessage(Text.of(Colors.GRAY + "No enemy civilization has been discovered yet.")); return true; }
        for (String id : discovered) {
            Faction faction = plugin.getFactionService().getFaction(id);
            Pylon main = plugin.getPylonService().getMainPylon(id);
            // Ids that no longer resolve to a faction, or factions without a main pylon, are
            // skipped without a message.
            if (faction == null || main == null) continue;
            player.sendMessage(Text.of(faction.color() + faction.displayName() + Colors.GRAY + " — known city near " + main.x() + ", " + main.z() + " in " + main.worldName()));
        }
        return true;
    }
}
