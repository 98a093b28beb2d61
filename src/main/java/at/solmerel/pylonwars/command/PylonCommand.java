/*
 * Runs the in-game /pylon subcommands and supplies their tab completion. onCommand turns away any
 * sender that is not a player, then sends the first argument to one private handler. No handler
 * keeps state of its own: each reads or changes game state through the plugin's services and
 * database, then reports to the player in chat. Admin handlers check the pylonwars.admin
 * permission before doing anything else. Tab completion offers the admin words, player names and
 * faction ids only to senders who hold that permission.
 */
package at.solmerel.pylonwars.command;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.model.Faction;
import at.solmerel.pylonwars.model.Pylon;
import at.solmerel.pylonwars.util.Colors;
import at.solmerel.pylonwars.util.Text;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class PylonCommand implements CommandExecutor, TabCompleter {
    /**
     * Entry point to every service, the database and the config used below; all game state lives
     * behind it.
     */
    private final PylonWarsPlugin plugin;

    public PylonCommand(PylonWarsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The pattern match binds the sender as a Player for every handler below. Any other
        // sender, such as the console, gets a hint, and true is returned so Bukkit prints no usage
        // text of its own.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Text.of("This command must be used in-game. Use /pw for console administration."));
            return true;
        }
        // A bare /pylon and /pylon status both land here. The full args array is passed on so that
        // args[1] can name another player to inspect.
        if (args.length == 0 || "status".equalsIgnoreCase(args[0])) {
            status(player, args);
            return true;
        }

        // Lowercasing makes subcommand words case-insensitive. "prep", "preparation" and "grace"
        // are aliases for one handler, and any unknown word falls through to usage. Every path
        // returns true.
        switch (args[0].toLowerCase()) {
            case "start" -> start(player);
            case "join" -> join(player);
            case "leave" -> leave(player);
            case "assign" -> assign(player, args);
            case "unassign" -> unassign(player, args);
            case "leader" -> leader(player, args);
            case "prep", "preparation", "grace" -> preparation(player, args);
            case "menu" -> menu(player);
            case "contribute" -> contribute(player);
            case "challenge" -> challenge(player);
            case "egg" -> egg(player);
            default -> usage(player);
        }
        return true;
    }

    private void start(Player player) {
        if (!player.hasPermission("pylonwars.admin")) {
            player.sendMessage(Text.of(Colors.RED + "Only an admin can start Pylon Wars."));
            return;
        }
        // Guards against starting twice; startGame is only reached while the world service reports
        // the game as not started.
        if (plugin.getWorldService().isStarted()) {
            player.sendMessage(Text.of(Colors.YELLOW + "Pylon Wars is already running. Use /pylon join to enter as a player."));
            return;
        }

        // A RuntimeException thrown by startGame is shown to the player and also written to the
        // server log as a warning, so the command itself never fails.
        try {
            plugin.startGame(player);
            player.sendMessage(Text.of(Colors.GREEN + "◆ Pylon Wars started. Worlds are ready."));
            player.sendMessage(Text.of(Colors.GRAY + "You were moved to " + plugin.getWorldService().getPrimaryWorldName()
                    + " without a faction. Use /pylon join if you want to participate."));
        } catch (RuntimeException exception) {
            player.sendMessage(Text.of(Colors.RED + "Could not start Pylon Wars: " + exception.getMessage()));
            plugin.getLogger().warning("Could not start Pylon Wars: " + exception.getMessage());
        }
    }

    private void join(Player player) {
        // joinGame reports failure as a message and success as null; only null continues.
        String error = plugin.joinGame(player);
        if (error != null) {
            player.sendMessage(Text.of(Colors.RED + error));
            return;
        }
        // The faction is read after joinGame so that the message shows whatever faction the join
        // left the player in. If none is set, nothing more is sent.
        Faction faction = plugin.getFactionService().getFaction(player);
        if (faction != null) {
            player.sendMessage(Text.of(faction.color() + "◆ Joining Pylon Wars as " + faction.displayName() + "..."));
        }
    }

    private void leave(Player player) {
        // Same contract as join: a non-null result is an error message, and null means the leave
        // went ahead.
        String error = plugin.leaveGame(player);
        if (error != null) {
            player.sendMessage(Text.of(Colors.RED + error));
            return;
        }
        player.sendMessage(Text.of(Colors.YELLOW + "◆ Leaving Pylon Wars..."));
    }

    private void assign(Player admin, String[] args) {
        if (!admin.hasPermission("pylonwars.admin")) {
            admin.sendMessage(Text.of(Colors.RED + "You do not have permission."));
            return;
        }
        // Needs the subcommand, a player name and a faction argument, so at least three entries.
        if (args.length < 3) {
            admin.sendMessage(Text.of(Colors.YELLOW + "Usage: /pylon assign <player> <faction>"));
            return;
        }
        // getPlayerExact matches a whole online name, not a prefix, so offline or partly typed
        // names resolve to null.
        Player target = Bukkit.getPlayerExact(args[1]);
        Faction faction = plugin.getFactionService().getFaction(args[2]);
        if (target == null || faction == null) {
            admin.sendMessage(Text.of(Colors.RED + "Unknown online player or faction."));
            return;
        }
        // If the target leads the faction they are leaving, that faction's leader is cleared
        // first, so its leader id no longer points at them after the move.
        Faction old = plugin.getFactionService().getFaction(target);
        if (old != null && target.getUniqueId().equals(plugin.getFactionService().getLeaderId(old.id()))) {
            plugin.getFactionService().setLeader(old, null);
        }
        // Guide copies, faction compasses and the stored starter state are all cleared before
        // setFaction. The starter items given later are therefore handed out after this reset.
        plugin.getGuideService().removeGuideCopies(target);
        plugin.getCompassService().removeFactionCompasses(target);
        plugin.getDatabase().resetPlayerStarterState(target.getUniqueId());
        plugin.getFactionService().setFaction(target, faction);
        Location destination = plugin.getPylonService().getFactionSpawn(faction);
        // Only players currently in a faction world are moved and resynced. A player elsewhere
        // just gets the new faction recorded.
        if (plugin.getWorldService().isFactionWorld(target.getWorld())) {
            // Captured before teleporting, because getWorld reports the new world once the
            // teleport is done.
            World fromWorld = target.getWorld();
            if (destination != null) {
                // The teleport future may complete off the main thread, so the follow-up is put
                // back on the server thread with runTask. isOnline guards against the player
                // logging out while the teleport was pending.
                target.teleportAsync(destination).thenAccept(success -> plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (target.isOnline()) {
                        plugin.syncPlayerContext(target, fromWorld);
                        plugin.giveStarterItemsIfNeeded(target);
                    }
                }));
            } else {
                // With no spawn known for the new faction, the player stays put and only the
                // context sync and starter items are applied.
                plugin.syncPlayerContext(target, fromWorld);
                plugin.giveStarterItemsIfNeeded(target);
            }
        }
        admin.sendMessage(Text.of(Colors.GREEN + "Assigned " + target.getName() + " to " + faction.displayName() + "."));
        target.sendMessage(Text.of(faction.color() + "◆ An admin assigned you to " + faction.displayName() + "."));
    }

    private void unassign(Player admin, String[] args) {
        if (!admin.hasPermission("pylonwars.admin")) {
            admin.sendMessage(Text.of(Colors.RED + "You do not have permission."));
            return;
        }
        if (args.length < 2) {
            admin.sendMessage(Text.of(Colors.YELLOW + "Usage: /pylon unassign <player>"));
            return;
        }
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            admin.sendMessage(Text.of(Colors.RED + "Player must be online."));
            return;
        }
        Faction old = plugin.getFactionService().getFaction(target);
        // A player with no faction is reported and left untouched; no leader, item or database
        // change happens.
        if (old == null) {
            admin.sendMessage(Text.of(Colors.YELLOW + target.getName() + " has no faction assignment."));
            return;
        }
        // Clears the faction's leader when the target holds that role, the same as in assign.
        if (target.getUniqueId().equals(plugin.getFactionService().getLeaderId(old.id()))) {
            plugin.getFactionService().setLeader(old, null);
        }
        // The leave destination is worked out while the faction is still set, before clearFaction
        // below, and only for players inside a faction world.
        boolean inside = plugin.getWorldService().isFactionWorld(target.getWorld());
        Location destination = inside ? plugin.getLeaveDestination(target) : null;
        plugin.getGuideService().removeGuideCopies(target);
        plugin.getCompassService().removeFactionCompasses(target);
        plugin.getFactionService().clearFaction(target);
        plugin.getDatabase().resetPlayerStarterState(target.getUniqueId());
        // The teleport is started but not awaited; the messages below are sent at once.
        if (inside && destination != null) {
            target.teleportAsync(destination);
        }
        target.sendMessage(Text.of(Colors.YELLOW + "◆ An admin removed your Pylon Wars faction assignment."));
        admin.sendMessage(Text.of(Colors.GREEN + "Unassigned " + target.getName() + "."));
    }

    private void leader(Player admin, String[] args) {
        if (!admin.hasPermission("pylonwars.admin")) {
            admin.sendMessage(Text.of(Colors.RED + "You do not have permission."));
            return;
        }

        // Accepts both "/pylon leader <player>" and "/pylon leader set <player>". For example,
        // ["leader","set","Alex"] gives index 2, while ["leader","Alex"] gives index 1.
        // ["leader","set"] has only two entries, so the index stays 1 and "set" is looked up as a
        // player name.
        int playerArg = args.length >= 3 && "set".equalsIgnoreCase(args[1]) ? 2 : 1;
        // ["leader"] alone gives 1 <= 1 and shows usage.
        if (args.length <= playerArg) {
            admin.sendMessage(Text.of(Colors.YELLOW + "Usage: /pylon leader <player>"));
            return;
        }

        Player target = Bukkit.getPlayerExact(args[playerArg]);
        if (target == null) {
            admin.sendMessage(Text.of(Colors.RED + "Player must be online."));
            return;
        }

        Faction faction = plugin.getFactionService().getFaction(target);
        // A leader must already belong to a faction; the faction is taken from the target, not
        // from an argument.
        if (faction == null) {
            admin.sendMessage(Text.of(Colors.RED + "Player has no faction. Assign them first with /pylon assign."));
            return;
        }

        // Sets the target as leader of their own faction and makes sure they hold a City Crystal,
        // then announces it to that faction only.
        plugin.getFactionService().setLeader(faction, target.getUniqueId());
        plugin.getPylonService().ensureLeaderHasCityCrystal(target);
        plugin.getPylonService().broadcastFaction(faction.id(), Colors.GOLD + "★ " + target.getName() + " is now City Leader.");
        admin.sendMessage(Text.of(Colors.GREEN + "Set " + target.getName() + " as leader of " + faction.displayName() + "."));
    }

    private void preparation(Player admin, String[] args) {
        if (!admin.hasPermission("pylonwars.admin")) {
            admin.sendMessage(Text.of(Colors.RED + "You do not have permission."));
            return;
        }

        // Only "reset" changes anything. Any other second word, including "status", or no second
        // word shows the time remaining.
        if (args.length >= 2 && "reset".equalsIgnoreCase(args[1])) {
            plugin.getCombatService().resetServerGrace();
            // The message reports the configured length, not a value read back from the combat
            // service. With the default of 1440 minutes, 1440 * 60 = 86400 seconds, which is shown
            // as "1d 00h 00m 00s".
            long minutes = plugin.getConfig().getLong("combat.preparation-minutes", 1440L);
            admin.sendMessage(Text.of(Colors.GREEN + "Preparation timer reset to "
                    + formatDuration(minutes * 60L) + "."));
            return;
        }

        long remaining = plugin.getCombatService().remainingServerGraceSeconds();
        admin.sendMessage(Text.of(Colors.GRAY + "Preparation time remaining: "
                + Colors.WHITE + formatDuration(remaining)
                + Colors.GRAY + ". Reset with " + Colors.WHITE + "/pylon prep reset"));
    }

    /**
     * Splits seconds into days, hours, minutes and seconds, and drops leading units that are zero.
     * For example, 3725 gives 0 days, 1 hour, 2 minutes and 5 seconds, shown as "1h 02m 05s". 45
     * gives "0m 45s", because minutes are always shown.
     */
    private String formatDuration(long seconds) {
        long days = seconds / 86_400L;
        long hours = (seconds % 86_400L) / 3_600L;
        long minutes = (seconds % 3_600L) / 60L;
        long secs = seconds % 60L;
        if (days > 0L) {
            return String.format("%dd %02dh %02dm %02ds", days, hours, minutes, secs);
        }
        if (hours > 0L) {
            return String.format("%dh %02dm %02ds", hours, minutes, secs);
        }
        return String.format("%dm %02ds", minutes, secs);
    }

    private void status(Player viewer, String[] args) {
        Player target = viewer;
        // Any second argument is taken as a player to inspect, and only admins may do that.
        // Without one, the viewer inspects themselves.
        if (args.length >= 2) {
            if (!viewer.hasPermission("pylonwars.admin")) {
                viewer.sendMessage(Text.of(Colors.RED + "Only admins can inspect another player."));
                return;
            }
            target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                viewer.sendMessage(Text.of(Colors.RED + "Player must be online."));
                return;
            }
        }

        viewer.sendMessage(Text.of(Colors.LIGHT_PURPLE + "◆ Pylon Wars "
                + plugin.getPluginMeta().getVersion()));
        // Reference comparison: target is the viewer object unless another player was looked up,
        // so the player line only shows when inspecting someone else.
        if (target != viewer) {
            viewer.sendMessage(Text.of(Colors.GRAY + "Player: " + Colors.WHITE
                    + target.getName() + Colors.GRAY + " | World: "
                    + Colors.WHITE + target.getWorld().getName()));
        }
        // Before the game starts only the state and world name are shown, with a start hint for
        // admins.
        if (!plugin.getWorldService().isStarted()) {
            viewer.sendMessage(Text.of(Colors.GRAY + "Status: " + Colors.YELLOW + "NOT STARTED"));
            viewer.sendMessage(Text.of(Colors.GRAY + "World: " + Colors.WHITE + plugin.getWorldService().getPrimaryWorldName()));
            if (viewer.hasPermission("pylonwars.admin")) {
                viewer.sendMessage(Text.of(Colors.GRAY + "Start with " + Colors.WHITE + "/pylon start"));
            }
            return;
        }
        // Counts every online player standing in a faction world, whether or not they have a
        // faction.
        long online = plugin.getServer().getOnlinePlayers().stream()
                .filter(p -> plugin.getWorldService().isFactionWorld(p.getWorld()))
                .count();
        viewer.sendMessage(Text.of(Colors.GRAY + "Status: " + Colors.GREEN + "RUNNING"));
        viewer.sendMessage(Text.of(Colors.GRAY + "World: " + Colors.WHITE + plugin.getWorldService().getPrimaryWorldName()
                + Colors.GRAY + " | Online: " + Colors.WHITE + online));
        // Active seconds are shown in whole minutes by integer division, so 119 seconds shows as
        // "1m".
        viewer.sendMessage(Text.of(Colors.GRAY + "Active time: " + Colors.WHITE + (plugin.getEndGateService().getActiveSeconds() / 60L) + "m"
                + Colors.GRAY + " | End: " + (plugin.getEndGateService().isUnlocked() ? Colors.GREEN + "OPEN" : Colors.LIGHT_PURPLE + plugin.getEndGateService().remainingText())));
        viewer.sendMessage(Text.of(Colors.GRAY + "Preparation: " + Colors.WHITE
                + formatDuration(plugin.getCombatService().remainingServerGraceSeconds())));
        // Faction details are for the target, which differs from the viewer only when an admin
        // inspects someone.
        Faction faction = plugin.getFactionService().getFaction(target);
        if (faction == null) {
            viewer.sendMessage(Text.of(Colors.GRAY + "Faction: " + Colors.YELLOW + "none"));
            return;
        }
        viewer.sendMessage(Text.of(Colors.GRAY + "Faction: " + faction.color() + faction.displayName()));
        Location spawn = plugin.getPylonService().getFactionSpawn(faction);
        if (spawn != null && spawn.getWorld() != null) {
            viewer.sendMessage(Text.of(Colors.GRAY + "Faction spawn: " + Colors.WHITE + spawn.getWorld().getName()
                    + " " + spawn.getBlockX() + ", " + spawn.getBlockY() + ", " + spawn.getBlockZ()));
        }
        // No main pylon means the faction has not placed its City Crystal, so the crystal stats
        // are skipped.
        Pylon pylon = plugin.getPylonService().getMainPylon(faction.id());
        if (pylon == null) {
            viewer.sendMessage(Text.of(Colors.YELLOW + "This faction has not placed its City Crystal yet."));
            return;
        }
        viewer.sendMessage(Text.of(Colors.LIGHT_PURPLE + "City Crystal #" + pylon.id()
                + Colors.GRAY + " | Level " + pylon.level()
                + " | XP " + pylon.xp()
                + " | Radius " + plugin.getPylonService().getRadius(pylon)));
        viewer.sendMessage(Text.of(Colors.GRAY + "Detection " + pylon.detectionLevel()
                + " | Aura " + pylon.auraLevel()
                + " | Ward " + pylon.wardLevel()
                + " | Protection " + plugin.getPylonService().protectionText(pylon)));
    }

    private void menu(Player player) {
        // The 8-block search radius is fixed here and matches the hint in the error message.
        Pylon pylon = plugin.getPylonService().getNearestPylon(player.getLocation(), 8.0);
        if (pylon == null) {
            player.sendMessage(Text.of(Colors.RED + "Stand within 8 blocks of a pylon."));
            return;
        }
        plugin.getMenuService().open(player, pylon);
    }

    private void contribute(Player player) {
        Faction faction = plugin.getFactionService().getFaction(player);
        if (faction == null) {
            player.sendMessage(Text.of(Colors.RED + "You are not in a faction."));
            return;
        }
        Pylon pylon = plugin.getPylonService().getMainPylon(faction.id());
        // The checks run in order, so the null checks come before getWorld. The same-world test
        // comes before distanceSquared, which Bukkit rejects across worlds. A squared distance of
        // 100 is a 10-block radius.
        if (pylon == null || pylon.location() == null || !pylon.location().getWorld().equals(player.getWorld())
                || pylon.location().distanceSquared(player.getLocation()) > 100) {
            player.sendMessage(Text.of(Colors.RED + "Stand near your City Crystal to contribute."));
            return;
        }
        // The return value is the number of items contributed; zero means the player carried
        // nothing that is currently required.
        int amount = plugin.getPylonService().contribute(player, pylon);
        player.sendMessage(Text.of(amount > 0 ? Colors.GREEN + "Contributed " + amount + " mission items."
                : Colors.YELLOW + "You have no currently required mission items."));
    }

    private void challenge(Player player) {
        // The challenge radius comes from config and falls back to 8 blocks.
        Pylon target = plugin.getPylonService().getNearestPylon(player.getLocation(),
                plugin.getConfig().getDouble("siege.challenge-distance", 8.0));
        if (target == null) {
            player.sendMessage(Text.of(Colors.RED + "Stand next to the enemy pylon you want to challenge."));
            return;
        }
        // The siege service returns an error message or null; on null this handler sends nothing.
        String error = plugin.getSiegeService().challenge(player, target);
        if (error != null) {
            player.sendMessage(Text.of(Colors.RED + error));
        }
    }

    private void egg(Player player) {
        Faction faction = plugin.getFactionService().getFaction(player);
        // Requires both a faction and the leader role; either one missing gets the same refusal.
        if (faction == null || !plugin.getFactionService().isLeader(player)) {
            player.sendMessage(Text.of(Colors.RED + "Only the City Leader can perform Dragon Egg rituals."));
            return;
        }
        Pylon pylon = plugin.getPylonService().getMainPylon(faction.id());
        // Same 10-block, same-world rule as contribute.
        if (pylon == null || pylon.location() == null || !pylon.location().getWorld().equals(player.getWorld())
                || pylon.location().distanceSquared(player.getLocation()) > 100) {
            player.sendMessage(Text.of(Colors.RED + "Stand near your City Crystal."));
            return;
        }
        plugin.getMenuService().openDragonEgg(player, pylon);
    }

    private void usage(Player player) {
        // Admin subcommands are added to the usage line only for senders with the admin
        // permission.
        player.sendMessage(Text.of(Colors.YELLOW + "Usage: /pylon [join|leave|status|menu|contribute|challenge|egg"
                + (player.hasPermission("pylonwars.admin") ? "|start|assign|unassign|leader|prep" : "") + "]"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // First word: suggestions are filtered by lowercase prefix against all-lowercase words, so
        // "ST" offers start and status to admins and status to others.
        if (args.length == 1) {
            String prefix = args[0].toLowerCase();
            List<String> values = sender.hasPermission("pylonwars.admin") ?
                    List.of("start", "join", "leave", "status", "assign", "unassign", "leader", "prep", "menu", "contribute", "challenge", "egg") :
                    List.of("join", "leave", "status", "menu", "contribute", "challenge", "egg");
            return values.stream().filter(v -> v.startsWith(prefix)).toList();
        }
        // Second word for any of the three preparation aliases offers status and reset.
        if (args.length == 2 && sender.hasPermission("pylonwars.admin")
                && ("prep".equalsIgnoreCase(args[0]) || "preparation".equalsIgnoreCase(args[0]) || "grace".equalsIgnoreCase(args[0]))) {
            String prefix = args[1].toLowerCase();
            return List.of("status", "reset").stream().filter(v -> v.startsWith(prefix)).toList();
        }
        // For leader, "set" is listed first when it matches, followed by sorted online names that
        // match the prefix, since both forms are valid at this position.
        if (args.length == 2 && sender.hasPermission("pylonwars.admin") && "leader".equalsIgnoreCase(args[0])) {
            String prefix = args[1].toLowerCase();
            List<String> values = new ArrayList<>();
            if ("set".startsWith(prefix)) {
                values.add("set");
            }
            Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(prefix))
                    .sorted()
                    .forEach(values::add);
            return values;
        }
        // Player names for assign, unassign and status, offered only to admins, because status
        // with a name is admin-only.
        if (args.length == 2 && sender.hasPermission("pylonwars.admin")
                && ("assign".equalsIgnoreCase(args[0]) || "unassign".equalsIgnoreCase(args[0]) || "status".equalsIgnoreCase(args[0]))) {
            String prefix = args[1].toLowerCase();
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(prefix))
                    .sorted()
                    .toList();
        }
        // The third word after "leader set" is the player name.
        if (args.length == 3 && sender.hasPermission("pylonwars.admin") && "leader".equalsIgnoreCase(args[0])
                && "set".equalsIgnoreCase(args[1])) {
            String prefix = args[2].toLowerCase();
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(prefix))
                    .sorted()
                    .toList();
        }
        // Faction ids are matched on a lowercase copy but returned as stored, then sorted.
        if (args.length == 3 && sender.hasPermission("pylonwars.admin") && "assign".equalsIgnoreCase(args[0])) {
            String prefix = args[2].toLowerCase();
            List<String> factions = new ArrayList<>();
            for (Faction faction : plugin.getFactionService().getFactions()) {
                if (faction.id().toLowerCase().startsWith(prefix)) {
                    factions.add(faction.id());
                }
            }
            return factions.stream().sorted().toList();
        }
        // An empty list means no suggestions; Bukkit's default player-name completion is used only
        // when null is returned.
        return List.of();
    }
}
