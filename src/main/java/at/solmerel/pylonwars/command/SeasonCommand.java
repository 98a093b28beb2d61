/*
 * Answers the season-stats command by sending the sender a block of chat lines built from live
 * service and database reads. The lines come in order: the server phase (preparation with its
 * remaining time, or active), then active playtime and whether the End is open, then personal PvP
 * and bounty figures for players only, and finally one summary line per faction. Nothing is stored
 * or changed, and every figure is fetched fresh on each call.
 */
package at.solmerel.pylonwars.command;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.model.Faction;
import at.solmerel.pylonwars.model.Pylon;
import at.solmerel.pylonwars.model.PylonType;
import at.solmerel.pylonwars.service.DatabaseService;
import at.solmerel.pylonwars.util.Colors;
import at.solmerel.pylonwars.util.Text;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class SeasonCommand implements CommandExecutor {
    private final PylonWarsPlugin plugin;

    public SeasonCommand(PylonWarsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns true, so the server never prints the command's usage text; the args array is
     * never read.
     */
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        sender.sendMessage(Text.of(Colors.DARK_PURPLE + "◆ Pylon Wars — Season Stats"));
        if (plugin.getCombatService().isServerGraceActive()) sender.sendMessage(Text.of(Colors.GRAY + "Phase: " + Colors.YELLOW + "PREPARATION" + Colors.GRAY + " | Remaining: " + Colors.WHITE + formatTime(plugin.getCombatService().remainingServerGraceSeconds())));
        else sender.sendMessage(Text.of(Colors.GRAY + "Phase: " + Colors.GREEN + "ACTIVE"));
        long active = plugin.getEndGateService().getActiveSeconds();
        sender.sendMessage(Text.of(Colors.GRAY + "Active playtime: " + Colors.WHITE + formatTime(active) + Colors.GRAY + " | End: " + (plugin.getEndGateService().isUnlocked() ? Colors.GREEN + "OPEN" : Colors.LIGHT_PURPLE + plugin.getEndGateService().remainingText())));
        // Console and other non-player senders skip the personal lines because they have no UUID
        // to look up, but they still see the phase and faction lines.
        if (sender instanceof Player player) {
            int k = plugin.getDatabase().getKills(player.getUniqueId());
            int d = plugin.getDatabase().getDeaths(player.getUniqueId());
            int pylonDeaths = plugin.getDatabase().getPylonDeaths(player.getUniqueId());
            int bounty = plugin.getDatabase().getBountyXp(player.getUniqueId());
            sender.sendMessage(Text.of(Colors.GRAY + "You — Season PvP: " + Colors.WHITE + k + " K / " + d + " D" + Colors.GRAY + " | Pylon deaths: " + Colors.WHITE + pylonDeaths));
            // A bounty of zero or below is shown as a dash instead of a number.
            sender.sendMessage(Text.of(Colors.GRAY + "You — streak " + Colors.WHITE + plugin.getDatabase().getKillStreak(player.getUniqueId()) + Colors.GRAY + " | bounty " + (bounty > 0 ? Colors.RED + Integer.toString(bounty) : Colors.WHITE + "-") + Colors.GRAY + " | claimed " + Colors.WHITE + plugin.getDatabase().getBountiesClaimed(player.getUniqueId())));
            sender.sendMessage(Text.of(Colors.DARK_GRAY + "Death details: /deathhistory"));
        }
        for (Faction faction : plugin.getFactionService().getFactions()) {
            Pylon city = plugin.getPylonService().getMainPylon(faction.id());
            // Counts only OUTPOST pylons; the main city pylon is fetched separately and reported
            // by its level, or as "unplaced" when there is none.
            long outposts = plugin.getPylonService().getFactionPylons(faction.id()).stream().filter(p -> p.type() == PylonType.OUTPOST).count();
            DatabaseService.FactionStats stats = plugin.getDatabase().getFactionStats(faction.id());
            String line = faction.color() + faction.displayName() + Colors.GRAY + " | City " + (city == null ? "unplaced" : "L" + city.level()) + " | Outposts " + outposts + " (" + stats.outpostsCaptured() + " captured)" + " | PvP " + plugin.getDatabase().getFactionKills(faction.id()) + "K/" + plugin.getDatabase().getFactionDeaths(faction.id()) + "D" + " | Sieges " + stats.siegesWon() + " | Dragon " + stats.dragonKills() + " | Shrines " + stats.shrinesActivated();
            sender.sendMessage(Text.of(line));
        }
        return true;
    }

    /**
     * Truncates to whole hours and minutes and drops leftover seconds: 3725 seconds gives
     * 3725/3600 = 1 hour and 125/60 = 2 minutes, so "1h 2m", and anything under a minute shows "0h
     * 0m".
     */
    private String formatTime(long seconds) {
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        return h + "h " + m + "m";
    }
}
