/*
 * Implements the player-facing /faction command. onCommand rejects non-player senders and treats
 * no argument or "info" as the status view. Any other first argument is matched case-insensitively
 * to one private handler per subcommand. Most handlers first check faction membership, leadership
 * or a config flag, then delegate to the plugin's faction, pylon, combat, rally, banner or
 * chronicle services. A successful vote can resolve the election and announce the result, and the
 * election view can open a succession when the leader has been inactive too long. The only state
 * kept here is an in-memory per-player spawn cooldown map, and tab completion offers subcommands,
 * online player names or faction ids, filtered by prefix.
 */
package at.solmerel.pylonwars.command;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.model.Faction;
import at.solmerel.pylonwars.model.Pylon;
import at.solmerel.pylonwars.model.PylonType;
import at.solmerel.pylonwars.service.FactionService;
import at.solmerel.pylonwars.util.Colors;
import at.solmerel.pylonwars.util.Text;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class FactionCommand implements CommandExecutor, TabCompleter {
    private final PylonWarsPlugin plugin;
    /**
     * Maps a player's UUID to the epoch millisecond at which their next faction spawn is allowed.
     * An entry is written when a warmup starts, whatever the outcome, and nothing in this class
     * removes entries.
     */
    private final Map<UUID, Long> spawnCooldowns = new HashMap<>();
    public FactionCommand(PylonWarsPlugin plugin) { this.plugin = plugin; }

    /**
     * Always returns true, so Bukkit never prints the registered usage text; an unknown subcommand
     * gets the custom usage line from the default branch instead.
     */
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) { sender.sendMessage(Text.of("This command must be used in-game.")); return true; }
        // The length check comes first, which keeps args[0] from being read on an empty argument
        // array.
        if (args.length == 0 || "info".equalsIgnoreCase(args[0])) { showInfo(player); return true; }
        switch (args[0].toLowerCase()) {
            case "members" -> showMembers(player);
            case "leader" -> showLeader(player);
            case "vote" -> vote(player, args);
            case "election" -> election(player);
            case "spawn" -> spawn(player);
            case "invite" -> invite(player, args);
            case "join" -> join(player, args);
            case "found" -> found(player, args);
            case "rally" -> rally(player);
            case "resign" -> resign(player);
            case "banner" -> banner(player);
            default -> player.sendMessage(Text.of(Colors.YELLOW + "Usage: /faction [info|members|leader|vote|election|spawn|rally|banner|resign|invite|join|found]"));
        }
        return true;
    }

    /**
     * Unlike the other handlers, this does not use requireFaction, so a player with no faction
     * gets a hint instead of an error. The five lines show the faction name, the member count, the
     * leader or "Not elected", the main pylon's level, radius and XP or "Not placed", and the
     * caller's own kills and deaths from the database.
     */
    private void showInfo(Player player) {
        Faction faction = plugin.getFactionService().getFaction(player);
        if (faction == null) { player.sendMessage(Text.of(Colors.GRAY + "You are not assigned to a faction yet. Enter an active faction world first.")); return; }
        UUID leader = plugin.getFactionService().getLeaderId(faction.id());
        Pylon pylon = plugin.getPylonService().getMainPylon(faction.id());
        player.sendMessage(Text.of(faction.color() + "◆ " + faction.displayName() + Colors.GRAY + " Civilization"));
        player.sendMessage(Text.of(Colors.GRAY + "Members: " + Colors.WHITE + plugin.getFactionService().getMemberCount(faction.id())));
        player.sendMessage(Text.of(Colors.GRAY + "Leader: " + Colors.WHITE + (leader == null ? "Not elected" : plugin.getFactionService().playerName(leader))));
        if (pylon == null) player.sendMessage(Text.of(Colors.GRAY + "City Crystal: " + Colors.YELLOW + "Not placed"));
        else player.sendMessage(Text.of(Colors.GRAY + "City Crystal: " + Colors.WHITE + "Level " + pylon.level() + ", " + plugin.getPylonService().getRadius(pylon) + " block territory, " + pylon.xp() + " XP"));
        player.sendMessage(Text.of(Colors.GRAY + "Stats: " + Colors.WHITE + plugin.getDatabase().getKills(player.getUniqueId()) + " kills / " + plugin.getDatabase().getDeaths(player.getUniqueId()) + " deaths"));
    }

    private void showMembers(Player player) {
        Faction faction = requireFaction(player); if (faction == null) return;
        player.sendMessage(Text.of(faction.color() + faction.displayName() + Colors.GRAY + " members:"));
        // A member counts as online when Bukkit.getPlayer finds them. Online members get a green
        // dot and offline members a dark gray one, and the member whose id equals the current
        // leader id gets a gold star.
        for (UUID uuid : plugin.getFactionService().getMemberIds(faction.id())) {
            boolean online = Bukkit.getPlayer(uuid) != null;
            boolean leader = uuid.equals(plugin.getFactionService().getLeaderId(faction.id()));
            player.sendMessage(Text.of((online ? Colors.GREEN + "● " : Colors.DARK_GRAY + "● ") + Colors.WHITE + plugin.getFactionService().playerName(uuid) + (leader ? Colors.GOLD + " ★ Leader" : "")));
        }
    }

    private void showLeader(Player player) {
        Faction faction = requireFaction(player); if (faction == null) return;
        UUID leader = plugin.getFactionService().getLeaderId(faction.id());
        player.sendMessage(Text.of(leader == null ? Colors.YELLOW + "Your faction has no leader yet. Use /faction vote <player>." : Colors.GOLD + "City Leader: " + Colors.WHITE + plugin.getFactionService().playerName(leader)));
    }

    /**
     * A vote needs a faction, a candidate name, no sitting leader and a candidate who is online
     * under that exact name. Rejections from castVote arrive as IllegalArgumentException, and
     * their message is shown to the voter. After each accepted vote, shouldAutoResolve decides
     * whether the election is resolved and announced immediately.
     */
    private void vote(Player player, String[] args) {
        Faction faction = requireFaction(player);
        if (faction == null || args.length < 2) { player.sendMessage(Text.of(Colors.YELLOW + "Usage: /faction vote <player>")); return; }
        if (plugin.getFactionService().getLeaderId(faction.id()) != null) { player.sendMessage(Text.of(Colors.YELLOW + "Your faction already has a leader.")); return; }
        Player candidate = Bukkit.getPlayerExact(args[1]);
        if (candidate == null) { player.sendMessage(Text.of(Colors.RED + "Candidate must be online.")); return; }
        try {
            plugin.getFactionService().castVote(player, candidate);
            player.sendMessage(Text.of(Colors.GREEN + "Vote recorded for " + candidate.getName() + "."));
            if (plugin.getFactionService().shouldAutoResolve(faction)) resolveAndAnnounce(faction);
        } catch (IllegalArgumentException exception) { player.sendMessage(Text.of(Colors.RED + exception.getMessage())); }
    }

    private void election(Player player) {
        Faction faction = requireFaction(player); if (faction == null) return;
        UUID leader = plugin.getFactionService().getLeaderId(faction.id());
        if (leader != null) {
            long lastSeen = plugin.getDatabase().getLastSeen(leader);
            long inactiveDays = plugin.getConfig().getLong("leader.inactive-days-before-succession", 7L);
            // Converts days to milliseconds; the default of 7 days gives 7 × 24 × 60 × 60 × 1000 =
            // 604,800,000 ms.
            long threshold = inactiveDays * 24L * 60L * 60L * 1000L;
            // A leader with no recorded last-seen value (zero or less) is treated as active, so
            // this path can never remove them.
            if (lastSeen <= 0 || System.currentTimeMillis() - lastSeen < threshold) {
                player.sendMessage(Text.of(Colors.GOLD + "Leader: " + Colors.WHITE + plugin.getFactionService().playerName(leader)));
                return;
            }
            // After the inactive leader is cleared, the faction gets a broadcast and a chronicle
            // entry is written. Control then falls through to the vote tally, so the caller sees
            // the newly opened election.
            plugin.getFactionService().setLeader(faction, null);
            plugin.getPylonService().broadcastFaction(faction.id(), Colors.YELLOW + "The previous leader has been inactive for " + inactiveDays + " days. A new election is now open.");
            plugin.getChronicleService().record("succession", faction.displayName() + " opened a succession election after leader inactivity.", false);
        }
        // The tally shows cast votes against the total member count, then one line per candidate
        // with their vote count.
        int members = plugin.getFactionService().getMemberCount(faction.id());
        int cast = plugin.getFactionService().getCastVoteCount(faction);
        player.sendMessage(Text.of(Colors.GOLD + "Election: " + cast + "/" + members + " votes cast"));
        plugin.getFactionService().getVotes(faction).forEach((uuid, count) -> player.sendMessage(Text.of(Colors.GRAY + "- " + plugin.getFactionService().playerName(uuid) + ": " + count)));
    }

    /**
     * The checks run in this order: faction, faction world, cooldown, an available spawn location,
     * then no combat tag. Only when all pass is the cooldown armed and the warmup scheduled.
     */
    private void spawn(Player player) {
        Faction faction = requireFaction(player);
        if (faction == null) return;
        if (!plugin.getWorldService().isFactionWorld(player.getWorld())) { player.sendMessage(Text.of(Colors.RED + "Faction spawn is only available while you are in the faction world set.")); return; }
        long now = System.currentTimeMillis();
        long until = spawnCooldowns.getOrDefault(player.getUniqueId(), 0L);
        // Rounds the remaining time up to whole seconds: 1,001 ms left shows 2s, and exactly 1,000
        // ms shows 1s.
        if (until > now) { player.sendMessage(Text.of(Colors.YELLOW + "Faction spawn cooldown: " + ((until - now + 999L) / 1000L) + "s")); return; }
        Location spawn = plugin.getPylonService().getFactionSpawn(faction);
        if (spawn == null) { player.sendMessage(Text.of(Colors.RED + "No faction spawn is available yet.")); return; }
        if (plugin.getCombatService().isTagged(player)) { player.sendMessage(Text.of(Colors.RED + "You cannot use faction spawn while combat-tagged (" + plugin.getCombatService().remainingTagSeconds(player) + "s).")); return; }
        int cooldown = plugin.getConfig().getInt("faction-spawn.cooldown-seconds", 30);
        // The warmup is clamped so it is never negative; the cooldown is not clamped.
        int warmup = Math.max(0, plugin.getConfig().getInt("faction-spawn.warmup-seconds", 10));
        // The cooldown starts before the warmup, so a teleport that is later cancelled still costs
        // the full cooldown. Multiplying by 1000L does the arithmetic in long.
        spawnCooldowns.put(player.getUniqueId(), now + cooldown * 1000L);
        // The location and health are captured now so the delayed task can tell whether the player
        // moved or took damage during the warmup.
        Location start = player.getLocation().clone();
        double health = player.getHealth();
        player.sendMessage(Text.of(Colors.YELLOW + "Teleporting in " + warmup + " seconds. Do not move, take damage or enter combat."));
        // The delay is warmup × 20 ticks, so the default 10 seconds becomes 200 ticks. The spawn
        // location used is the one looked up when the command ran.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // The teleport is cancelled if the player logged out, became combat-tagged, lost any
            // health, changed world or moved more than 0.5 blocks, since 0.25 is the squared
            // distance. Healing during the warmup does not cancel it.
            if (!player.isOnline() || plugin.getCombatService().isTagged(player) || player.getHealth() < health || player.getWorld() != start.getWorld() || player.getLocation().distanceSquared(start) > 0.25D) {
                player.sendMessage(Text.of(Colors.RED + "Faction spawn teleport cancelled."));
                return;
            }
            // The teleport completes asynchronously, and the confirmation is sent only when the
            // returned result reports success.
            player.teleportAsync(spawn).thenAccept(success -> { if (success) player.sendMessage(Text.of(Colors.GREEN + "Teleported to your civilization.")); });
        }, warmup * 20L);
    }

    /**
     * An invite requires a faction and a target name, the caller to be leader, a faction that is
     * not auto-assigned and a target who is online under that exact name. The "10 minutes" in the
     * message is fixed text.
     */
    private void invite(Player player, String[] args) {
        Faction faction = requireFaction(player);
        if (faction == null || args.length < 2) { player.sendMessage(Text.of(Colors.YELLOW + "Usage: /faction invite <player>")); return; }
        if (!plugin.getFactionService().isLeader(player)) { player.sendMessage(Text.of(Colors.RED + "Only the faction leader can invite players.")); return; }
        if (faction.autoAssign()) { player.sendMessage(Text.of(Colors.YELLOW + "The original server factions are locked. Invitations are only used by Dragon-Egg-founded civilizations.")); return; }
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) { player.sendMessage(Text.of(Colors.RED + "Player must be online.")); return; }
        plugin.getFactionService().invite(faction, target);
        player.sendMessage(Text.of(Colors.GREEN + "Invited " + target.getName() + " for 10 minutes."));
        target.sendMessage(Text.of(faction.color() + player.getName() + " invited you to " + faction.displayName() + Colors.GRAY + ". Use /faction join " + faction.id()));
    }

    private void join(Player player, String[] args) {
        if (args.length < 2) { player.sendMessage(Text.of(Colors.YELLOW + "Usage: /faction join <faction>")); return; }
        Faction current = plugin.getFactionService().getFaction(player);
        // A sitting leader is refused before the target faction is even looked up, so leadership
        // has to be cleared first.
        if (current != null && plugin.getFactionService().isLeader(player)) { player.sendMessage(Text.of(Colors.RED + "A City Leader cannot leave through an invite. Elect/reassign a leader first.")); return; }
        Faction target = plugin.getFactionService().getFaction(args[1]);
        // A missing faction, an auto-assigned faction and a rejected or absent invite all lead to
        // the same error line below. After a successful join, the player's context is re-synced
        // for their current world and starter items are handed out if needed.
        if (target != null && !target.autoAssign() && plugin.getFactionService().joinInvited(player, target)) {
            player.sendMessage(Text.of(target.color() + "You joined " + target.displayName() + "."));
            plugin.syncPlayerContext(player, player.getWorld());
            plugin.giveStarterItemsIfNeeded(player);
            return;
        }
        player.sendMessage(Text.of(Colors.RED + "You do not have a valid invite for that faction."));
    }

    /**
     * Founding passes through these gates in order: the config flag (off by default), at least
     * three arguments, the caller being leader, enough members left behind and a Dragon Egg in the
     * inventory.
     */
    private void found(Player player, String[] args) {
        if (!plugin.getConfig().getBoolean("dragon-egg.allow-new-faction", false)) { player.sendMessage(Text.of(Colors.YELLOW + "Founding new factions with the Dragon Egg is disabled on this server.")); return; }
        if (args.length < 3) { player.sendMessage(Text.of(Colors.YELLOW + "Usage: /faction found <id> <display name>")); return; }
        Faction old = requireFaction(player);
        if (old == null || !plugin.getFactionService().isLeader(player)) { player.sendMessage(Text.of(Colors.RED + "Only a current City Leader can found a splinter civilization.")); return; }
        int minLeft = plugin.getConfig().getInt("dragon-egg.min-members-left-in-old-faction", 2);
        // The caller leaves the old faction, so one is subtracted from its count. With minLeft 2,
        // a 3-member faction passes (3 − 1 = 2) and a 2-member faction is refused (1 < 2).
        if (plugin.getFactionService().getMemberCount(old.id()) - 1 < minLeft) { player.sendMessage(Text.of(Colors.RED + "Your old faction would be left with too few members.")); return; }
        if (!player.getInventory().contains(Material.DRAGON_EGG)) { player.sendMessage(Text.of(Colors.RED + "You need the Dragon Egg to found a new civilization.")); return; }
        // Every argument after the id forms the display name; "found north New Dawn" gives id
        // "north" and display name "New Dawn".
        String display = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        try {
            Faction created = plugin.getFactionService().createDynamicFaction(player, args[1], display);
            // The egg is consumed only after createDynamicFaction returns. A rejection thrown as
            // IllegalArgumentException skips this line and the pylon item, and the caller sees the
            // message.
            consumeOne(player, Material.DRAGON_EGG);
            plugin.getPylonService().givePylonItem(player, created, PylonType.MAIN);
            Text.broadcast(created.color() + "◆ " + player.getName() + " founded the new civilization " + created.displayName() + "!");
        } catch (IllegalArgumentException exception) { player.sendMessage(Text.of(Colors.RED + exception.getMessage())); }
    }

    private void rally(Player player) {
        if (!plugin.getFactionService().isLeader(player)) { player.sendMessage(Text.of(Colors.RED + "Only the City Leader can call a rally.")); return; }
        // The rally service reports failure only as false, so the caller gets this generic message
        // with no reason.
        if (!plugin.getRallyService().start(player)) player.sendMessage(Text.of(Colors.YELLOW + "Rally could not be started."));
    }

    private void resign(Player player) {
        Faction faction = requireFaction(player);
        if (faction == null || !plugin.getFactionService().isLeader(player)) { player.sendMessage(Text.of(Colors.RED + "Only the current City Leader can resign.")); return; }
        // Resigning clears the leader, tells the faction that an election is open and records a
        // leader_resigned chronicle entry.
        plugin.getFactionService().setLeader(faction, null);
        plugin.getPylonService().broadcastFaction(faction.id(), Colors.YELLOW + "★ " + player.getName() + " resigned as City Leader. A new election is open.");
        plugin.getChronicleService().record("leader_resigned", player.getName() + " resigned as leader of " + faction.displayName() + ".", false);
    }

    private void banner(Player player) {
        if (!plugin.getFactionService().isLeader(player)) { player.sendMessage(Text.of(Colors.RED + "Only the City Leader can register the faction banner.")); return; }
        // registerHeldBanner returning false is always reported as "not holding a banner",
        // whatever the reason.
        if (plugin.getBannerService().registerHeldBanner(player)) player.sendMessage(Text.of(Colors.GREEN + "Faction banner registered. Your pylons now display it."));
        else player.sendMessage(Text.of(Colors.YELLOW + "Hold a vanilla banner in your main hand first."));
    }

    /**
     * A tie is broadcast to the faction and no leader is set. A result with no winner and no tie
     * ends silently. Only a winner who is online right now is handed a city crystal through
     * ensureLeaderHasCityCrystal.
     */
    private void resolveAndAnnounce(Faction faction) {
        FactionService.ResolveResult result = plugin.getFactionService().resolveElection(faction);
        if (result.tie()) { plugin.getPylonService().broadcastFaction(faction.id(), Colors.YELLOW + "The election ended in a tie. Change votes and try again."); return; }
        if (result.winner() == null) return;
        String name = plugin.getFactionService().playerName(result.winner());
        plugin.getPylonService().broadcastFaction(faction.id(), Colors.GOLD + "★ " + name + " was elected City Leader!");
        Player online = Bukkit.getPlayer(result.winner());
        if (online != null) plugin.getPylonService().ensureLeaderHasCityCrystal(online);
    }

    /**
     * Returns the caller's faction, or null after already telling them they have none, so callers
     * only need to return on null.
     */
    private Faction requireFaction(Player player) {
        Faction faction = plugin.getFactionService().getFaction(player);
        if (faction == null) player.sendMessage(Text.of(Colors.RED + "You are not in a faction."));
        return faction;
    }

    /**
     * Lowers the first matching stack with a positive amount by one, in inventory content order,
     * then stops. If no stack matches, the inventory is left unchanged.
     */
    private void consumeOne(Player player, Material material) {
        for (ItemStack stack : player.getInventory().getContents()) {
            if (stack == null || stack.getType() != material || stack.getAmount() <= 0) continue;
            stack.setAmount(stack.getAmount() - 1); return;
        }
    }

    /**
     * The first argument completes to subcommand names. A second argument completes to online
     * player names for vote and invite, and to faction ids for join. Anything else gets an empty
     * list.
     */
    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) return filter(List.of("info", "members", "leader", "vote", "election", "spawn", "rally", "banner", "resign", "invite", "join", "found"), args[0]);
        if (args.length == 2 && ("vote".equalsIgnoreCase(args[0]) || "invite".equalsIgnoreCase(args[0]))) return filter(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), args[1]);
        if (args.length == 2 && "join".equalsIgnoreCase(args[0])) return filter(plugin.getFactionService().getFactions().stream().map(Faction::id).toList(), args[1]);
        return List.of();
    }

    /**
     * Matches prefixes case-insensitively but returns values in their original casing. An empty
     * prefix matches every value.
     */
    private List<String> filter(List<String> values, String prefix) {
        String lower = prefix.toLowerCase();
        return values.stream().filter(value -> value.toLowerCase().startsWith(lower)).toList();
    }
}
