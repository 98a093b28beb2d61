/*
 * Handles the /pw administration command and its tab completion, letting staff inspect and change
 * a faction game's state without editing storage by hand. onCommand checks the admin permission,
 * treats a missing or "status" first word as a status report, and otherwise hands the lowercased
 * first word to one private handler per subcommand. Each handler checks its own argument count,
 * resolves players, factions or pylons from the words, calls the plugin's services and reports the
 * outcome to the sender. No game state lives here; the only field is the plugin reference, through
 * which every service is reached. onTabComplete mirrors the subcommand words by position so the
 * two stay in step.
 */
package at.solmerel.pylonwars.command;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.model.Faction;
import at.solmerel.pylonwars.model.Pylon;
import at.solmerel.pylonwars.model.PylonType;
import at.solmerel.pylonwars.service.FactionService;
import at.solmerel.pylonwars.util.Colors;
import at.solmerel.pylonwars.util.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Serves both as executor and tab completer; every branch answers the sender itself, so onCommand
 * never returns false and the server never prints its own usage text.
 */
public final class AdminCommand implements CommandExecutor, TabCompleter {
    /**
     * Entry point to config, services and database for every handler.
     */
    private final PylonWarsPlugin plugin;
    public AdminCommand(PylonWarsPlugin plugin) { this.plugin = plugin; }

    /**
     * Permission is checked before anything else, so without pylonwars.admin no subcommand, not
     * even status, reveals state.
     */
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("pylonwars.admin")) { sender.sendMessage(Text.of(Colors.RED + "You do not have permission.")); return true; }
        // A bare /pw behaves exactly like /pw status, and this check runs before the switch so
        // args[0] is only read when it exists.
        if (args.length == 0 || "status".equalsIgnoreCase(args[0])) { status(sender); return true; }
        // Lowercasing makes subcommand words case-insensitive; "RELOAD" and "reload" reach the
        // same case.
        switch (args[0].toLowerCase()) {
            case "reload" -> { plugin.reloadPlugin(); sender.sendMessage(Text.of(Colors.GREEN + "Pylon Wars reloaded.")); }
            case "worlds" -> worlds(sender);
            case "world" -> world(sender, args);
            case "assign" -> assign(sender, args);
            case "unassign" -> unassign(sender, args);
            case "leader" -> leader(sender, args);
            case "election" -> election(sender, args);
            case "givepylon" -> givePylon(sender, args);
            case "pylons" -> pylons(sender);
            case "repair" -> { plugin.getPylonService().repairVisuals(true); sender.sendMessage(Text.of(Colors.GREEN + "Pylon blocks/visuals repaired.")); }
            case "remove" -> remove(sender, args);
            case "protect" -> protect(sender, args);
            case "xp" -> xp(sender, args);
            case "points" -> points(sender, args);
            case "setstart" -> setStart(sender, args);
            // Three aliases for the same handler; tab completion offers "prep" first, then the
            // second word for all three.
            case "prep", "preparation", "grace" -> preparation(sender, args);
            case "end" -> end(sender, args);
            case "siege" -> siege(sender, args);
            case "shrine" -> shrine(sender, args);
            case "board" -> board(sender, args);
            case "landmark" -> landmark(sender, args);
            default -> usage(sender);
        }
        return true;
    }

    /**
     * Prints global game state first, then one summary line per faction from the faction service.
     */
    private void status(CommandSender sender) {
        sender.sendMessage(Text.of(Colors.LIGHT_PURPLE + "Pylon Wars " + plugin.getPluginMeta().getVersion()));
        sender.sendMessage(Text.of(Colors.GRAY + "Game: " + (plugin.getWorldService().isStarted() ? Colors.GREEN + "RUNNING" : Colors.YELLOW + "NOT STARTED")));
        sender.sendMessage(Text.of(Colors.GRAY + "World mode: " + Colors.WHITE + (plugin.getWorldService().isWhitelist() ? "WHITELIST" : "BLACKLIST")));
        sender.sendMessage(Text.of(Colors.GRAY + "Pylons: " + Colors.WHITE + plugin.getPylonService().getPylons().size()));
        sender.sendMessage(Text.of(Colors.GRAY + "End: " + (plugin.getEndGateService().isUnlocked() ? Colors.GREEN + "unlocked" : Colors.LIGHT_PURPLE + "sealed for " + plugin.getEndGateService().remainingText())));
        // The remaining preparation time arrives in seconds and is rendered by formatDuration, so
        // 0 shows as "0m 00s".
        sender.sendMessage(Text.of(Colors.GRAY + "Preparation: " + Colors.WHITE + formatDuration(plugin.getCombatService().remainingServerGraceSeconds())));
        for (Faction faction : plugin.getFactionService().getFactions()) {
            UUID leader = plugin.getFactionService().getLeaderId(faction.id());
            Pylon pylon = plugin.getPylonService().getMainPylon(faction.id());
            // Leader and city fall back to "-" and "unplaced" when the faction has no leader or no
            // main pylon yet.
            sender.sendMessage(Text.of(faction.color() + faction.displayName() + Colors.GRAY + " | members " + plugin.getFactionService().getMemberCount(faction.id()) + " | leader " + (leader == null ? "-" : plugin.getFactionService().playerName(leader)) + " | city " + (pylon == null ? "unplaced" : "L" + pylon.level() + " #" + pylon.id())));
        }
    }

    private void worlds(CommandSender sender) {
        sender.sendMessage(Text.of(Colors.GOLD + "Configured faction worlds:"));
        // Names are sorted alphabetically; a world that is configured but not loaded, where
        // Bukkit.getWorld returns null, gets a yellow bullet instead of a green check.
        for (String world : plugin.getWorldService().getConfiguredWorldNames().stream().sorted().toList()) {
            sender.sendMessage(Text.of((Bukkit.getWorld(world) == null ? Colors.YELLOW + "• " : Colors.GREEN + "✓ ") + world));
        }
        sender.sendMessage(Text.of(Colors.GOLD + "Assignment worlds: " + Colors.WHITE + String.join(", ", plugin.getWorldService().getAssignmentWorldNames())));
    }

    /**
     * The "primary" form replaces one config value; "add" and "remove" edit the worlds.list entry.
     * Each form saves and reloads the plugin so the new world setting is read again.
     */
    private void world(CommandSender sender, String[] args) {
        if (args.length < 3) { sender.sendMessage(Text.of(Colors.YELLOW + "Usage: /pw world <primary|add|remove> <world>")); return; }
        if ("primary".equalsIgnoreCase(args[1])) {
            plugin.getConfig().set("worlds.primary", args[2]); plugin.saveConfig(); plugin.reloadPlugin();
            sender.sendMessage(Text.of(Colors.GREEN + "Primary Pylon world set to " + args[2] + "."));
            return;
        }
        if (!"add".equalsIgnoreCase(args[1]) && !"remove".equalsIgnoreCase(args[1])) { sender.sendMessage(Text.of(Colors.YELLOW + "Usage: /pw world <primary|add|remove> <world>")); return; }
        // A fresh ArrayList is edited and then written back as a whole list.
        List<String> worlds = new ArrayList<>(plugin.getConfig().getStringList("worlds.list"));
        // Adding is skipped when a name already matches ignoring case, and the typed spelling is
        // kept; with "Arena" listed, /pw world add arena changes nothing. Removal drops every
        // entry that matches ignoring case.
        if ("add".equalsIgnoreCase(args[1])) { if (worlds.stream().noneMatch(name -> name.equalsIgnoreCase(args[2]))) worlds.add(args[2]); }
        else worlds.removeIf(name -> name.equalsIgnoreCase(args[2]));
        // Saving comes before reloadPlugin, so the reload reads the just-written list.
        plugin.getConfig().set("worlds.list", worlds); plugin.saveConfig(); plugin.reloadPlugin();
        sender.sendMessage(Text.of(Colors.GREEN + "Updated Pylon Wars worlds."));
    }

    /**
     * Moves an online player into a faction. The old faction's leadership and the player's guide
     * copies, faction compasses and starter state are cleared before setFaction, then the player
     * is moved and re-synced only when already in a faction world.
     */
    private void assign(CommandSender sender, String[] args) {
        if (args.length < 3) { sender.sendMessage(Text.of(Colors.YELLOW + "Usage: /pw assign <player> <faction>")); return; }
        Player target = Bukkit.getPlayerExact(args[1]);
        Faction faction = plugin.getFactionService().getFaction(args[2]);
        // Both lookups must succeed; offline players are not found by getPlayerExact, so
        // assignment needs the target online.
        if (target == null || faction == null) { sender.sendMessage(Text.of(Colors.RED + "Unknown online player or faction.")); return; }
        Faction old = plugin.getFactionService().getFaction(target);
        // If the player led their previous faction, that faction is left leaderless rather than
        // keeping a leader from another faction.
        if (old != null && target.getUniqueId().equals(plugin.getFactionService().getLeaderId(old.id()))) plugin.getFactionService().setLeader(old, null);
        plugin.getGuideService().removeGuideCopies(target);
        plugin.getCompassService().removeFactionCompasses(target);
        plugin.getDatabase().resetPlayerStarterState(target.getUniqueId());
        plugin.getFactionService().setFaction(target, faction);
        Location destination = plugin.getPylonService().getFactionSpawn(faction);
        // Players outside faction worlds only receive the new assignment; their context is synced
        // when they enter.
        if (plugin.getWorldService().isFactionWorld(target.getWorld())) {
            // The world is captured before teleporting so syncPlayerContext is given the world the
            // player came from, not the destination.
            World fromWorld = target.getWorld();
            if (destination != null) {
                // The follow-up is scheduled back onto the server thread as a task, and it checks
                // isOnline because the player may disconnect before the teleport completes. The
                // success flag is not read, so the sync and starter items run after any completed
                // teleport.
                target.teleportAsync(destination).thenAccept(success -> plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (target.isOnline()) { plugin.syncPlayerContext(target, fromWorld); plugin.giveStarterItemsIfNeeded(target); }
                }));
            } else { plugin.syncPlayerContext(target, fromWorld); plugin.giveStarterItemsIfNeeded(target); }
        }
        // Both admin and player are told right away, even while the teleport is still pending.
        sender.sendMessage(Text.of(Colors.GREEN + "Assigned " + target.getName() + " to " + faction.displayName() + "."));
        target.sendMessage(Text.of(faction.color() + "◆ An admin assigned you to " + faction.displayName() + "."));
    }

    /**
     * Removes an online player's faction, mirroring assign: leadership is cleared, guide copies
     * and compasses are taken, and the faction and starter state are reset.
     */
    private void unassign(CommandSender sender, String[] args) {
        if (args.length < 2) { sender.sendMessage(Text.of(Colors.YELLOW + "Usage: /pw unassign <player>")); return; }
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) { sender.sendMessage(Text.of(Colors.RED + "Player must be online.")); return; }
        Faction old = plugin.getFactionService().getFaction(target);
        if (old != null && target.getUniqueId().equals(plugin.getFactionService().getLeaderId(old.id()))) plugin.getFactionService().setLeader(old, null);
        boolean inside = plugin.getWorldService().isFactionWorld(target.getWorld());
        // The leave destination is looked up while the player still has a faction, before
        // clearFaction runs, and only for players inside a faction world.
        Location destination = inside ? plugin.getLeaveDestination(target) : null;
        plugin.getGuideService().removeGuideCopies(target);
        plugin.getCompassService().removeFactionCompasses(target);
        plugin.getFactionService().clearFaction(target);
        plugin.getDatabase().resetPlayerStarterState(target.getUniqueId());
        // The teleport is started without waiting for its result; players outside faction worlds
        // or without a destination stay where they are.
        if (inside && destination != null) target.teleportAsync(destination);
        target.sendMessage(Text.of(Colors.YELLOW + "◆ An admin removed your Pylon Wars faction assignment."));
        sender.sendMessage(Text.of(Colors.GREEN + "Unassigned " + target.getName() + "."));
    }

    /**
     * Only the "set" form exists; any other shape falls through to the usage line. The target must
     * be online and already in a faction, and then becomes that faction's leader.
     */
    private void leader(CommandSender sender, String[] args) {
        if (args.length >= 3 && "set".equalsIgnoreCase(args[1])) {
            Player target = Bukkit.getPlayerExact(args[2]);
            if (target == null) { sender.sendMessage(Text.of(Colors.RED + "Player must be online.")); return; }
            Faction faction = plugin.getFactionService().getFaction(target);
            if (faction == null) { sender.sendMessage(Text.of(Colors.RED + "Player has no faction.")); return; }
            plugin.getFactionService().setLeader(faction, target.getUniqueId());
            // The new leader receives a City Crystal item if needed, then the whole faction is
            // told.
            plugin.getPylonService().ensureLeaderHasCityCrystal(target);
            plugin.getPylonService().broadcastFaction(faction.id(), Colors.GOLD + "★ " + target.getName() + " is now City Leader.");
            return;
        }
        sender.sendMessage(Text.of(Colors.YELLOW + "Usage: /pw leader set <player>"));
    }

    /**
     * Resolving has three outcomes from ResolveResult: a tie, which picks no one; no winner, which
     * means no votes; or a named winner.
     */
    private void election(CommandSender sender, String[] args) {
        if (args.length >= 3 && "resolve".equalsIgnoreCase(args[1])) {
            Faction faction = plugin.getFactionService().getFaction(args[2]);
            if (faction == null) { sender.sendMessage(Text.of(Colors.RED + "Unknown faction.")); return; }
            FactionService.ResolveResult result = plugin.getFactionService().resolveElection(faction);
            if (result.tie()) sender.sendMessage(Text.of(Colors.YELLOW + "Election is tied; no leader selected."));
            else if (result.winner() == null) sender.sendMessage(Text.of(Colors.YELLOW + "No votes to resolve."));
            else {
                sender.sendMessage(Text.of(Colors.GREEN + "Leader: " + plugin.getFactionService().playerName(result.winner())));
                // Getting a player by UUID returns null for offline winners, who then get no
                // crystal here.
                Player online = Bukkit.getPlayer(result.winner());
                if (online != null) plugin.getPylonService().ensureLeaderHasCityCrystal(online);
            }
            return;
        }
        sender.sendMessage(Text.of(Colors.YELLOW + "Usage: /pw election resolve <faction>"));
    }

    /**
     * Gives a faction pylon item of the chosen type to an online faction member; the type word
     * matches "main" or "outpost" ignoring case.
     */
    private void givePylon(CommandSender sender, String[] args) {
        if (args.length < 3) { sender.sendMessage(Text.of(Colors.YELLOW + "Usage: /pw givepylon <player> <main|outpost>")); return; }
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) { sender.sendMessage(Text.of(Colors.RED + "Player must be online.")); return; }
        Faction faction = plugin.getFactionService().getFaction(target);
        if (faction == null) { sender.sendMessage(Text.of(Colors.RED + "Player has no faction.")); return; }
        PylonType type;
        if ("main".equalsIgnoreCase(args[2])) type = PylonType.MAIN;
        else if ("outpost".equalsIgnoreCase(args[2])) type = PylonType.OUTPOST;
        else { sender.sendMessage(Text.of(Colors.RED + "Type must be main or outpost.")); return; }
        plugin.getPylonService().givePylonItem(target, faction, type);
        sender.sendMessage(Text.of(Colors.GREEN + "Pylon item given."));
    }

    /**
     * Prints one line per pylon with no header, so an empty pylon list prints nothing.
     */
    private void pylons(CommandSender sender) {
        for (Pylon pylon : plugin.getPylonService().getPylons()) {
            sender.sendMessage(Text.of(Colors.GRAY + "#" + pylon.id() + " " + pylon.type() + " " + pylon.factionId() + " @ " + pylon.worldName() + " " + pylon.x() + "," + pylon.y() + "," + pylon.z() + " L" + pylon.level() + " protected=" + plugin.getPylonService().protectionText(pylon)));
        }
    }

    /**
     * pylonArg has already reported any bad or unknown id, so a null result just ends the handler.
     */
    private void remove(CommandSender sender, String[] args) {
        Pylon pylon = pylonArg(sender, args, 1, "/pw remove <id>"); if (pylon == null) return;
        // Any siege on the pylon is cancelled before the pylon is deleted; the id in the final
        // message still comes from the in-memory record.
        plugin.getSiegeService().cancel(pylon.id(), "pylon removed by admin");
        plugin.getPylonService().deletePylon(pylon);
        sender.sendMessage(Text.of(Colors.GREEN + "Removed pylon #" + pylon.id() + "."));
    }

    /**
     * The hours check runs before pylonArg so a missing duration is reported with the full usage
     * line.
     */
    private void protect(CommandSender sender, String[] args) {
        if (args.length < 3) { sender.sendMessage(Text.of(Colors.YELLOW + "Usage: /pw protect <id> <hours>")); return; }
        Pylon pylon = pylonArg(sender, args, 1, "/pw protect <id> <hours>"); if (pylon == null) return;
        try {
            long hours = Long.parseLong(args[2]);
            // Any value that parses as a long, including zero or negative, is passed to
            // setProtection unchanged.
            plugin.getPylonService().setProtection(pylon, hours);
            sender.sendMessage(Text.of(Colors.GREEN + "Protection set to " + hours + " hours from now."));
        } catch (NumberFormatException exception) { sender.sendMessage(Text.of(Colors.RED + "Hours must be a number.")); }
    }

    /**
     * Adds crystal XP tagged with the source "admin"; the amount must be positive and the faction
     * must already own a main pylon.
     */
    private void xp(CommandSender sender, String[] args) {
        if (args.length < 3) { sender.sendMessage(Text.of(Colors.YELLOW + "Usage: /pw xp <faction> <amount>")); return; }
        Faction faction = plugin.getFactionService().getFaction(args[1]);
        if (faction == null) { sender.sendMessage(Text.of(Colors.RED + "Unknown faction.")); return; }
        try {
            int amount = Integer.parseInt(args[2]);
            if (amount <= 0) { sender.sendMessage(Text.of(Colors.RED + "Amount must be greater than 0.")); return; }
            Pylon pylon = plugin.getPylonService().getMainPylon(faction.id());
            if (pylon == null) { sender.sendMessage(Text.of(Colors.RED + "That faction has no City Crystal yet.")); return; }
            plugin.getPylonService().addXp(faction.id(), amount, "admin");
            sender.sendMessage(Text.of(Colors.GREEN + "Added " + amount + " crystal XP to " + faction.displayName() + "."));
        } catch (NumberFormatException exception) { sender.sendMessage(Text.of(Colors.RED + "Amount must be a number.")); }
    }

    /**
     * Unlike xp, any integer is accepted here, so /pw points red -3 passes -3 and lowers the
     * points; the faction still needs a main pylon.
     */
    private void points(CommandSender sender, String[] args) {
        if (args.length < 3) { sender.sendMessage(Text.of(Colors.YELLOW + "Usage: /pw points <faction> <amount>")); return; }
        Faction faction = plugin.getFactionService().getFaction(args[1]);
        if (faction == null) { sender.sendMessage(Text.of(Colors.RED + "Unknown faction.")); return; }
        try { int amount = Integer.parseInt(args[2]); Pylon pylon = plugin.getPylonService().getMainPylon(faction.id()); if (pylon == null) { sender.sendMessage(Text.of(Colors.RED + "That faction has no City Crystal yet.")); return; } plugin.getPylonService().addUpgradePoints(faction.id(), amount); sender.sendMessage(Text.of(Colors.GREEN + "Adjusted " + faction.displayName() + " upgrade points by " + amount + ".")); }
        catch (NumberFormatException exception) { sender.sendMessage(Text.of(Colors.RED + "Amount must be a number.")); }
    }

    /**
     * Stores the sender's own current location as the faction's start point, so only a player can
     * run it.
     */
    private void setStart(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player) || args.length < 2) { sender.sendMessage(Text.of(Colors.YELLOW + "Usage in-game: /pw setstart <faction>")); return; }
        Faction faction = plugin.getFactionService().getFaction(args[1]);
        if (faction == null) { sender.sendMessage(Text.of(Colors.RED + "Unknown faction.")); return; }
        plugin.getDatabase().setStartLocation(faction.id(), player.getLocation());
        sender.sendMessage(Text.of(Colors.GREEN + "Set the pre-pylon start for " + faction.displayName() + "."));
    }

    /**
     * Only "reset" changes anything; no second word, "status" or any other word shows the
     * remaining time.
     */
    private void preparation(CommandSender sender, String[] args) {
        if (args.length >= 2 && "reset".equalsIgnoreCase(args[1])) {
            plugin.getCombatService().resetServerGrace();
            // The confirmation is rebuilt from config with a default of 1440 minutes; 1440 × 60 =
            // 86400 seconds, shown as "1d 00h 00m 00s".
            long minutes = plugin.getConfig().getLong("combat.preparation-minutes", 1440L);
            sender.sendMessage(Text.of(Colors.GREEN + "Preparation timer reset to " + formatDuration(minutes * 60L) + "."));
            return;
        }
        long remaining = plugin.getCombatService().remainingServerGraceSeconds();
        sender.sendMessage(Text.of(Colors.GRAY + "Preparation time remaining: " + Colors.WHITE + formatDuration(remaining)
                + Colors.GRAY + ". Reset with " + Colors.WHITE + "/pw prep reset"));
    }

    /**
     * Splits seconds into days, hours, minutes and seconds and omits leading zero units. For 3725:
     * 0 days, 1 hour, 2 minutes, 5 seconds, giving "1h 02m 05s"; 90061 gives "1d 01h 01m 01s".
     */
    private String formatDuration(long seconds) {
        long days = seconds / 86400; long hours = (seconds % 86400) / 3600; long minutes = (seconds % 3600) / 60; long secs = seconds % 60;
        if (days > 0) return String.format("%dd %02dh %02dm %02ds", days, hours, minutes, secs);
        if (hours > 0) return String.format("%dh %02dm %02ds", hours, minutes, secs);
        return String.format("%dm %02ds", minutes, secs);
    }

    /**
     * With no second word or "status", prints the gate state; otherwise the word selects unlock,
     * lock, or one of the two time edits.
     */
    private void end(CommandSender sender, String[] args) {
        if (args.length < 2 || "status".equalsIgnoreCase(args[1])) {
            sender.sendMessage(Text.of(Colors.DARK_PURPLE + "End Gate: " + (plugin.getEndGateService().isUnlocked() ? Colors.GREEN + "unlocked" : Colors.LIGHT_PURPLE + "sealed")));
            // Active time is stored in seconds and shown in whole minutes by integer division, so
            // 119 seconds shows as 1 minute.
            sender.sendMessage(Text.of(Colors.GRAY + "Active season time: " + Colors.WHITE + (plugin.getEndGateService().getActiveSeconds() / 60) + " minutes"));
            sender.sendMessage(Text.of(Colors.GRAY + "Remaining: " + Colors.WHITE + plugin.getEndGateService().remainingText()));
            return;
        }
        switch (args[1].toLowerCase()) {
            case "unlock" -> { plugin.getEndGateService().setForcedUnlocked(true); sender.sendMessage(Text.of(Colors.GREEN + "The End is now unlocked.")); }
            // Lock only turns off the forced unlock; the gate can still be open if the active-time
            // condition is met.
            case "lock" -> { plugin.getEndGateService().setForcedUnlocked(false); sender.sendMessage(Text.of(Colors.YELLOW + "Forced unlock disabled. The normal active-time gate applies again.")); }
            case "time", "add" -> {
                if (args.length < 3) { sender.sendMessage(Text.of(Colors.YELLOW + "Usage: /pw end <time|add> <minutes>")); return; }
                // Minutes are converted to seconds before the call; "add 30" adds 1800 seconds and
                // "time 30" sets the total to 1800.
                try { long minutes = Long.parseLong(args[2]); if ("add".equalsIgnoreCase(args[1])) plugin.getEndGateService().addActiveSeconds(minutes * 60); else plugin.getEndGateService().setActiveSeconds(minutes * 60); sender.sendMessage(Text.of(Colors.GREEN + "Updated active season time.")); }
                catch (NumberFormatException exception) { sender.sendMessage(Text.of(Colors.RED + "Minutes must be a number.")); }
            }
            default -> sender.sendMessage(Text.of(Colors.YELLOW + "Usage: /pw end <status|unlock|lock|time|add>"));
        }
    }

    /**
     * Only "cancel" with a numeric pylon id is accepted; the service's boolean tells whether a
     * siege was running.
     */
    private void siege(CommandSender sender, String[] args) {
        if (args.length < 3 || !"cancel".equalsIgnoreCase(args[1])) { sender.sendMessage(Text.of(Colors.YELLOW + "Usage: /pw siege cancel <pylonId>")); return; }
        try { long id = Long.parseLong(args[2]); sender.sendMessage(Text.of(plugin.getSiegeService().cancel(id, "cancelled by admin") ? Colors.GREEN + "Siege cancelled." : Colors.YELLOW + "No siege on that pylon.")); }
        catch (NumberFormatException exception) { sender.sendMessage(Text.of(Colors.RED + "Invalid pylon ID.")); }
    }

    /**
     * No second word or "list" shows the registry; "add" and "remove" edit it, and any other word
     * prints usage.
     */
    private void shrine(CommandSender sender, String[] args) {
        if (args.length >= 2 && !"list".equalsIgnoreCase(args[1])) {
            if ("add".equalsIgnoreCase(args[1])) {
                if (!(sender instanceof Player player) || args.length < 3) {
                    sender.sendMessage(Text.of(Colors.YELLOW + "Usage in-game: /pw shrine add <id>"));
                    return;
                }
                // The shrine is the solid block the player looks at within 6 blocks; null means
                // nothing was hit in range.
                Block block = player.getTargetBlockExact(6);
                if (block == null) {
                    sender.sendMessage(Text.of(Colors.RED + "Look at the block that should become the shrine first."));
                    return;
                }
                try {
                    // The service reports a rejected id or block by IllegalArgumentException,
                    // whose message is passed straight to the sender.
                    plugin.getShrineService().addShrine(args[2], block.getLocation());
                    sender.sendMessage(Text.of(Colors.GREEN + "Registered Ancient Shrine '" + args[2]
                            + "' on " + block.getType() + "."));
                } catch (IllegalArgumentException exception) {
                    sender.sendMessage(Text.of(Colors.RED + exception.getMessage()));
                }
                return;
            }
            if ("remove".equalsIgnoreCase(args[1]) && args.length >= 3) {
                sender.sendMessage(Text.of(plugin.getShrineService().removeShrine(args[2])
                        ? Colors.GREEN + "Shrine removed." : Colors.RED + "Unknown shrine."));
                return;
            }
            sender.sendMessage(Text.of(Colors.YELLOW + "Usage: /pw shrine <list|add|remove> [id]"));
            return;
        }

        // An empty registry prints a hint on how to add one instead of an empty list.
        sender.sendMessage(Text.of(Colors.AQUA + "Ancient Shrines:"));
        if (plugin.getShrineService().getShrines().isEmpty()) {
            sender.sendMessage(Text.of(Colors.GRAY + "No shrines registered. Place a suitable block, look at it and use "
                    + "/pw shrine add <id>."));
            return;
        }
        plugin.getShrineService().getShrines().forEach(shrine -> sender.sendMessage(Text.of(Colors.GRAY + "• "
                + Colors.WHITE + shrine.id() + Colors.GRAY + " @ " + shrine.worldName() + " "
                + shrine.x() + "," + shrine.y() + "," + shrine.z())));
    }

    /**
     * Player-only even for removal. Any second word other than "remove", including "place" or
     * none, places the board at the admin's feet.
     */
    private void board(CommandSender sender, String[] args) {
        if (!(sender instanceof Player admin)) { sender.sendMessage(Text.of(Colors.YELLOW + "Use this command in-game.")); return; }
        if (args.length >= 2 && "remove".equalsIgnoreCase(args[1])) {
            plugin.getWantedBoardService().remove();
            sender.sendMessage(Text.of(Colors.GREEN + "Wanted Board removed."));
            return;
        }
        // Placement is refused when the feature is disabled, but removal above is allowed either
        // way.
        if (!plugin.getWantedBoardService().isEnabled()) {
            sender.sendMessage(Text.of(Colors.RED + "The Wanted Board is disabled (wanted-board.enabled: false)."));
            return;
        }
        plugin.getWantedBoardService().place(admin.getLocation());
        sender.sendMessage(Text.of(Colors.GREEN + "Wanted Board placed here."));
    }

    /**
     * Same list/add/remove layout as shrine, but landmarks are anchored to the player's position
     * rather than a targeted block.
     */
    private void landmark(CommandSender sender, String[] args) {
        if (args.length >= 2 && !"list".equalsIgnoreCase(args[1])) {
            if ("add".equalsIgnoreCase(args[1])) {
                // At least four words are needed, so a display name of one or more words must
                // follow the id.
                if (!(sender instanceof Player player) || args.length < 4) {
                    sender.sendMessage(Text.of(Colors.YELLOW + "Usage in-game: /pw landmark add <id> <display name>"));
                    return;
                }
                // Everything after the id forms the display name.
                String display = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
                try {
                    plugin.getLandmarkService().add(args[2], display, player.getLocation());
                    sender.sendMessage(Text.of(Colors.GREEN + "Landmark registered: " + display));
                } catch (IllegalArgumentException exception) {
                    sender.sendMessage(Text.of(Colors.RED + exception.getMessage()));
                }
                return;
            }
            if ("remove".equalsIgnoreCase(args[1]) && args.length >= 3) {
                // The service call returns nothing here, so the success message is sent whatever
                // the id was.
                plugin.getLandmarkService().remove(args[2]);
                sender.sendMessage(Text.of(Colors.GREEN + "Landmark removed."));
                return;
            }
            sender.sendMessage(Text.of(Colors.YELLOW + "Usage: /pw landmark <list|add|remove>"));
            return;
        }
        sender.sendMessage(Text.of(Colors.GOLD + "Neutral Landmarks:"));
        plugin.getLandmarkService().all().forEach(entry -> sender.sendMessage(Text.of(Colors.GRAY + "• " + Colors.WHITE
                + entry.id() + Colors.GRAY + " — " + entry.displayName() + " @ " + entry.world() + " "
                + entry.x() + "," + entry.y() + "," + entry.z())));
    }

    /**
     * Parses args[index] as a pylon id and looks it up. Every failure sends its own message and
     * returns null, so callers only need a null check.
     */
    private Pylon pylonArg(CommandSender sender, String[] args, int index, String usage) {
        if (args.length <= index) { sender.sendMessage(Text.of(Colors.YELLOW + "Usage: " + usage)); return null; }
        // A parsed but unknown id also yields null, after the "Unknown pylon ID." message.
        try { Pylon pylon = plugin.getPylonService().getPylon(Long.parseLong(args[index])); if (pylon == null) sender.sendMessage(Text.of(Colors.RED + "Unknown pylon ID.")); return pylon; }
        catch (NumberFormatException exception) { sender.sendMessage(Text.of(Colors.RED + "Invalid pylon ID.")); return null; }
    }

    /**
     * Printed for any unknown subcommand word.
     */
    private void usage(CommandSender sender) { sender.sendMessage(Text.of(Colors.YELLOW + "/pw status|reload|worlds|world|assign|unassign|leader|election|givepylon|pylons|repair|remove|protect|xp|points|setstart|prep|end|siege|shrine|board|landmark")); }

    /**
     * Completion is chosen by the count of words typed, counting the word being completed, so
     * args.length == 2 means the second word is being typed. Each rule suggests values for one
     * subcommand and position; unmatched positions return an empty list.
     */
    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Without the admin permission no suggestions are offered, matching the check in
        // onCommand.
        if (!sender.hasPermission("pylonwars.admin")) return List.of();
        if (args.length == 1) return filter(List.of("status", "reload", "worlds", "world", "assign", "unassign", "leader", "election", "givepylon", "pylons", "repair", "remove", "protect", "xp", "points", "setstart", "prep", "end", "siege", "shrine", "board", "landmark"), args[0]);
        // Only online players are suggested, since those subcommands accept online players only.
        if (args.length == 2 && List.of("assign", "unassign", "givepylon").contains(args[0].toLowerCase())) return filter(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), args[1]);
        if (args.length == 2 && "world".equalsIgnoreCase(args[0])) return filter(List.of("primary", "add", "remove"), args[1]);
        // Faction suggestions use each faction's id, the same string the handlers pass to
        // getFaction.
        if (args.length == 3 && "assign".equalsIgnoreCase(args[0])) return filter(plugin.getFactionService().getFactions().stream().map(Faction::id).toList(), args[2]);
        if (args.length == 2 && List.of("setstart", "xp", "points").contains(args[0].toLowerCase())) return filter(plugin.getFactionService().getFactions().stream().map(Faction::id).toList(), args[1]);
        if (args.length == 2 && "leader".equalsIgnoreCase(args[0])) return List.of("set");
        if (args.length == 2 && "election".equalsIgnoreCase(args[0])) return List.of("resolve");
        if (args.length == 3 && "election".equalsIgnoreCase(args[0])) return filter(plugin.getFactionService().getFactions().stream().map(Faction::id).toList(), args[2]);
        if (args.length == 3 && "givepylon".equalsIgnoreCase(args[0])) return filter(List.of("main", "outpost"), args[2]);
        if (args.length == 2 && List.of("prep", "preparation", "grace").contains(args[0].toLowerCase())) return filter(List.of("status", "reset"), args[1]);
        if (args.length == 2 && "end".equalsIgnoreCase(args[0])) return filter(List.of("status", "unlock", "lock", "time", "add"), args[1]);
        if (args.length == 2 && "siege".equalsIgnoreCase(args[0])) return List.of("cancel");
        if (args.length == 2 && "shrine".equalsIgnoreCase(args[0])) return filter(List.of("list", "add", "remove"), args[1]);
        // "place" is offered though board treats any non-"remove" word as placing.
        if (args.length == 2 && "board".equalsIgnoreCase(args[0])) return filter(List.of("place", "remove"), args[1]);
        if (args.length == 2 && "landmark".equalsIgnoreCase(args[0])) return filter(List.of("list", "add", "remove"), args[1]);
        // Only the remove form gets shrine ids; add takes a new id, so nothing is suggested for
        // it.
        if (args.length == 3 && "shrine".equalsIgnoreCase(args[0]) && "remove".equalsIgnoreCase(args[1])) {
            return filter(plugin.getShrineService().getShrines().stream().map(shrine -> shrine.id()).toList(), args[2]);
        }
        return List.of();
    }

    /**
     * Keeps values whose lowercase form starts with the lowercase prefix, so matching ignores case
     * and an empty prefix keeps every value.
     */
    private List<String> filter(List<String> values, String prefix) { String lower = prefix.toLowerCase(); return values.stream().filter(value -> value.toLowerCase().startsWith(lower)).toList(); }
}
