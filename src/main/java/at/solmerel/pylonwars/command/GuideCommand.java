/*
 * Hands the calling player the guide through GuideService, but only if the sender is in-game, the
 * config flag allows it (it does by default) and the player has a faction and stands in a faction
 * world.
 */
package at.solmerel.pylonwars.command;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.util.Colors;
import at.solmerel.pylonwars.util.Text;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class GuideCommand implements CommandExecutor {
    private final PylonWarsPlugin plugin;
    public GuideCommand(PylonWarsPlugin plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Text.of("This command must be used in-game."));
            return true;
        }
        if (!plugin.getConfig().getBoolean("intro-book.allow-guide-command", true)) {
            player.sendMessage(Text.of(Colors.RED + "The guide command is disabled."));
            return true;
        }
        // Either a missing faction or a world outside the faction set gives the same hint, so the
        // player is not told which check failed.
        if (plugin.getFactionService().getFaction(player) == null || !plugin.getWorldService().isFactionWorld(player.getWorld())) {
            player.sendMessage(Text.of(Colors.YELLOW + "Use /pylon join and enter the Pylon Wars world before requesting the guide."));
            return true;
        }
        plugin.getGuideService().give(player);
        return true;
    }
}
