/*
 * Hands a player the Faction Compass through the compass service, but only when the sender is a
 * player who belongs to a faction and currently stands in a world the world service treats as the
 * faction world; otherwise it explains what to do first.
 */
package at.solmerel.pylonwars.command;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.util.Colors;
import at.solmerel.pylonwars.util.Text;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class CompassCommand implements CommandExecutor {
    private final PylonWarsPlugin plugin;

    public CompassCommand(PylonWarsPlugin plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Text.of("This command must be used in-game."));
            return true;
        }
        // Both conditions are checked before give is called, so the compass service is never asked
        // to equip a player without a faction or outside that world.
        if (plugin.getFactionService().getFaction(player) == null || !plugin.getWorldService().isFactionWorld(player.getWorld())) {
            player.sendMessage(Text.of(Colors.YELLOW + "Use /pylon join and enter the Pylon Wars world before requesting the Faction Compass."));
            return true;
        }
        plugin.getCompassService().give(player);
        return true;
    }
}
