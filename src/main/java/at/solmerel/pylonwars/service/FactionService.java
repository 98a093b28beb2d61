/*
 * Keeps the loaded factions, which come from the plugin config plus dynamic factions stored in the
 * database, and caches each player's faction id. It also mirrors membership onto main-scoreboard
 * teams and tab-list names. reload rebuilds the faction map and creates any missing teams.
 * Membership lookups hit the cache first and fall back to the database; setFaction and
 * clearFaction write the database and then update the cache, so later lookups agree without
 * another query. Leaders, votes and invites live in the database and are read back on each call. A
 * repeating task started in the constructor refreshes tab names until shutdown cancels it.
 */
package at.solmerel.pylonwars.service;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.model.Faction;
import at.solmerel.pylonwars.util.Colors;
import at.solmerel.pylonwars.util.Text;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public final class FactionService {
    private final PylonWarsPlugin plugin;
    private final DatabaseService database;
    /**
     * Keys are lower-case ids in insertion order: config factions first, then dynamic ones. A
     * dynamic faction whose id matches a config faction replaces its value but keeps the config
     * entry's position.
     */
    private final Map<String, Faction> factions = new LinkedHashMap<>();
    /**
     * Marker cached for players without a faction, so a miss is remembered instead of querying the
     * database again; getFaction(UUID) treats it as no faction.
     */
    private static final String NO_FACTION = "";
    /**
     * An entry stays until invalidate, setFaction or clearFaction replaces it, so a change written
     * straight to the database is not seen until invalidate is called for that player.
     */
    private final Map<UUID, String> membershipCache = new ConcurrentHashMap<>();
    private BukkitTask tabRefreshTask;

    public FactionService(PylonWarsPlugin plugin, DatabaseService database) {
        this.plugin = plugin;
        this.database = database;
        reload();
        // Converts the configured seconds to ticks at 20 per second, with a floor of 20 ticks: the
        // default 2 gives 40 ticks, and 0 still gives 20. The first run comes after 20 ticks.
        long interval = Math.max(20L, plugin.getConfig().getLong("display.tab-refresh-seconds", 2L) * 20L);
        tabRefreshTask = Bukkit.getScheduler().runTaskTimer(plugin, this::refreshTabListNames, 20L, interval);
    }

    public void shutdown() {
        if (tabRefreshTask != null) {
            tabRefreshTask.cancel();
            tabRefreshTask = null;
        }
    }

    /**
     * Rebuilds from scratch, so a faction removed from config disappears from the map. Config
     * factions always get auto-assign on; a missing color falls back to WHITE and a missing prefix
     * to "[display] ". ensureTeams runs last so every faction just loaded has a scoreboard team.
     */
    public void reload() {
        factions.clear();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("factions");
        if (section != null) {
            for (String id : section.getKeys(false)) {
                String base = "factions." + id + ".";
                Colors color = parseColor(plugin.getConfig().getString(base + "color", "WHITE"));
                String display = plugin.getConfig().getString(base + "display-name", id);
                String prefix = plugin.getConfig().getString(base + "prefix", "[" + display + "] ");
                factions.put(id.toLowerCase(Locale.ROOT), new Faction(id.toLowerCase(Locale.ROOT), display, color, prefix, true));
            }
        }
        for (DatabaseService.DynamicFactionData data : database.getDynamicFactions().values()) {
            factions.put(data.id().toLowerCase(Locale.ROOT), new Faction(data.id().toLowerCase(Locale.ROOT), data.displayName(), parseColor(data.color()), data.prefix(), data.autoAssign()));
        }
        ensureTeams();
    }

    /**
     * Returns an unmodifiable copy, so callers cannot change the map and a later reload does not
     * alter what they iterate.
     */
    public Collection<Faction> getFactions() { return List.copyOf(factions.values()); }

    public Faction getFaction(String id) {
        return id == null ? null : factions.get(id.toLowerCase(Locale.ROOT));
    }

    public Faction getFaction(UUID playerId) {
        if (playerId == null) return null;
        // The database is read only on a player's first lookup; a stored null is turned into the
        // marker so it can be cached.
        String id = membershipCache.computeIfAbsent(playerId, uuid -> {
            String stored = database.getFactionId(uuid);
            return stored == null ? NO_FACTION : stored;
        });
        // If the cached id names a faction that is no longer loaded, getFaction(String) gives
        // null.
        return id.isEmpty() ? null : getFaction(id);
    }

    public void invalidate(UUID playerId) {
        membershipCache.remove(playerId);
    }

    public Faction getFaction(Player player) { return getFaction(player.getUniqueId()); }

    /**
     * Returns the player's current faction untouched; otherwise it picks among auto-assign
     * factions with the fewest members, breaking ties at random. For counts north=3, south=2,
     * east=2, the minimum is 2 and south or east is chosen with equal chance. With no auto-assign
     * factions it returns null and assigns nothing.
     */
    public Faction assignBalanced(Player player) {
        Faction existing = getFaction(player);
        if (existing != null) return existing;

        List<Faction> candidates = factions.values().stream().filter(Faction::autoAssign).toList();
        if (candidates.isEmpty()) return null;

        int min = candidates.stream().mapToInt(f -> database.countMembers(f.id())).min().orElse(0);
        List<Faction> smallest = candidates.stream().filter(f -> database.countMembers(f.id()) == min).toList();
        Faction chosen = smallest.get(ThreadLocalRandom.current().nextInt(smallest.size()));
        setFaction(player, chosen);
        return chosen;
    }

    public void setFaction(Player player, Faction faction) {
        // The player's name is recorded before the membership row is written.
        database.touchPlayer(player.getUniqueId(), player.getName());
        database.setFaction(player.getUniqueId(), player.getName(), faction.id());
        // Updating the cache here spares the next getFaction a database query.
        membershipCache.put(player.getUniqueId(), faction.id());
        // The team and tab name are applied only inside the faction world; elsewhere only the
        // stored membership changes.
        if (plugin.getWorldService().isFactionWorld(player.getWorld())) applyTeam(player);
    }

    public void clearFaction(Player player) {
        database.clearFaction(player.getUniqueId());
        // Caching the marker rather than removing the entry keeps the next lookup from reading the
        // database. clearTeam runs whatever world the player is in.
        membershipCache.put(player.getUniqueId(), NO_FACTION);
        clearTeam(player);
    }

    public List<UUID> getMemberIds(String factionId) {
        return database.getMembers(factionId);
    }

    public int getMemberCount(String factionId) {
        return database.countMembers(factionId);
    }

    /**
     * Returns null when nothing is stored, when the value is blank, or when it is not a parseable
     * UUID.
     */
    public UUID getLeaderId(String factionId) {
        String value = database.getLeaderUuid(factionId);
        if (value == null || value.isBlank()) return null;
        try { return UUID.fromString(value); } catch (IllegalArgumentException ignored) { return null; }
    }

    public boolean isLeader(Player player) {
        Faction faction = getFaction(player);
        if (faction == null) return false;
        UUID leader = getLeaderId(faction.id());
        return leader != null && leader.equals(player.getUniqueId());
    }

    public void setLeader(Faction faction, UUID leader) { database.setLeader(faction.id(), leader); }

    /**
     * Throws if either player lacks a faction or they are in different factions; the vote itself
     * is stored by the database.
     */
    public void castVote(Player voter, Player candidate) {
        Faction voterFaction = getFaction(voter);
        Faction candidateFaction = getFaction(candidate);
        if (voterFaction == null || candidateFaction == null || !voterFaction.id().equals(candidateFaction.id())) {
            throw new IllegalArgumentException("Candidate must be in your faction.");
        }
        database.vote(voterFaction.id(), voter.getUniqueId(), candidate.getUniqueId());
    }

    /**
     * With no votes it returns no winner and no tie. If more than one candidate shares the top
     * count it reports a tie and sets no leader; for example A=3, B=3 ties, while A=3, B=1 makes A
     * leader. votesCast comes from a separate database count, not from summing the map.
     */
    public ResolveResult resolveElection(Faction faction) {
        Map<UUID, Integer> votes = database.getVoteCounts(faction.id());
        if (votes.isEmpty()) {
            return new ResolveResult(null, false, 0, getMemberCount(faction.id()));
        }

        int max = votes.values().stream().max(Integer::compareTo).orElse(0);
        List<UUID> top = votes.entrySet().stream().filter(entry -> entry.getValue() == max).map(Map.Entry::getKey).toList();
        if (top.size() != 1) {
            return new ResolveResult(null, true, database.getVoteCount(faction.id()), getMemberCount(faction.id()));
        }

        UUID winner = top.getFirst();
        int cast = database.getVoteCount(faction.id());
        setLeader(faction, winner);
        return new ResolveResult(winner, false, cast, getMemberCount(faction.id()));
    }

    /**
     * True only when the config flag is on (default true), the faction has members, and votes cast
     * reach the member count: 4 members and 4 votes resolves, while 0 members never does.
     */
    public boolean shouldAutoResolve(Faction faction) {
        if (!plugin.getConfig().getBoolean("leader.election.auto-resolve-when-all-members-voted", true)) return false;
        int members = getMemberCount(faction.id());
        return members > 0 && database.getVoteCount(faction.id()) >= members;
    }

    public Map<UUID, Integer> getVotes(Faction faction) {
        return database.getVoteCounts(faction.id());
    }

    public int getCastVoteCount(Faction faction) {
        return database.getVoteCount(faction.id());
    }

    public Faction createDynamicFaction(Player founder, String rawId, String displayName) {
        // Lower-cases the id and strips every character outside a-z, 0-9, _ and -, so "North
        // Guard!" becomes "northguard". The length check applies after stripping.
        String id = rawId.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
        if (id.length() < 2 || id.length() > 16 || factions.containsKey(id)) {
            throw new IllegalArgumentException("Faction ID must be 2-16 unique letters/numbers/_/-.");
        }
        Faction old = getFaction(founder);
        String colorName = nextDynamicColor();
        database.createDynamicFaction(id, displayName, colorName, "[" + displayName + "] ");
        // A founder who led their old faction gives up that leadership before moving.
        if (old != null && founder.getUniqueId().equals(getLeaderId(old.id()))) database.setLeader(old.id(), null);
        // The new row is only visible after reload, so getFaction(id) must come after it.
        // setFaction then runs before setLeader.
        reload();
        Faction created = getFaction(id);
        setFaction(founder, created);
        setLeader(created, founder.getUniqueId());
        return created;
    }

    public void invite(Faction faction, Player target) {
        // The invite expires 10 minutes, or 600000 ms, after now.
        database.invite(faction.id(), target.getUniqueId(), System.currentTimeMillis() + 10 * 60 * 1000L);
    }

    public boolean joinInvited(Player player, Faction faction) {
        // consumeInvite decides whether a valid invite exists; when it returns false, membership
        // is left unchanged.
        if (!database.consumeInvite(faction.id(), player.getUniqueId())) return false;
        setFaction(player, faction);
        return true;
    }

    public void applyTeam(Player player) {
        Faction faction = getFaction(player);
        // Clearing first removes the player from every other faction's team. A player with no
        // faction still gets their list name reset.
        clearTeam(player);
        if (faction == null) return;
        Team team = getOrCreateTeam(faction);
        team.addEntry(player.getName());
        updatePlayerListName(player, faction);
    }

    /**
     * Only teams of currently loaded factions are checked. Setting the list name to null restores
     * the default tab name.
     */
    public void clearTeam(Player player) {
        Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
        for (Faction faction : factions.values()) {
            Team team = scoreboard.getTeam(teamName(faction));
            if (team != null) team.removeEntry(player.getName());
        }
        player.playerListName(null);
    }

    /**
     * Skips players outside the faction world, and skips everyone while the world service is not
     * started or the display flag is off. It re-adds a missing team entry but does not remove
     * entries from other teams.
     */
    public void refreshTabListNames() {
        if (!plugin.getConfig().getBoolean("display.faction-in-tab-list", true)) return;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!plugin.getWorldService().isStarted() || !plugin.getWorldService().isFactionWorld(player.getWorld())) continue;
            Faction faction = getFaction(player);
            if (faction == null) continue;
            Team team = getOrCreateTeam(faction);
            if (!team.hasEntry(player.getName())) team.addEntry(player.getName());
            updatePlayerListName(player, faction);
        }
    }

    private void updatePlayerListName(Player player, Faction faction) {
        // With the display flag off, any earlier faction name is reset rather than left in place.
        if (!plugin.getConfig().getBoolean("display.faction-in-tab-list", true)) {
            player.playerListName(null);
            return;
        }
        player.playerListName(Text.of(faction.color() + faction.prefix() + Colors.WHITE + player.getName()));
    }

    public void ensureTeams() {
        for (Faction faction : factions.values()) getOrCreateTeam(faction);
    }

    public String playerName(UUID uuid) {
        OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
        // Falls back to the first 8 characters of the UUID string when the server has no name for
        // the player.
        return offline.getName() == null ? uuid.toString().substring(0, 8) : offline.getName();
    }

    /**
     * Each call re-applies prefix, color and friendly-fire from the current config, so config
     * changes reach existing teams on the next reload or tab refresh.
     */
    private Team getOrCreateTeam(Faction faction) {
        Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
        String name = teamName(faction);
        Team team = scoreboard.getTeam(name);
        if (team == null) team = scoreboard.registerNewTeam(name);
        team.prefix(Text.of(faction.color() + faction.prefix()));
        team.color(faction.color().textColor());
        team.setAllowFriendlyFire(plugin.getConfig().getBoolean("combat.friendly-fire", false));
        return team;
    }

    /**
     * "pw_" plus the whole id, so each faction has its own team. For example, "north-guard"
     * becomes "pw_north-guard".
     */
    private String teamName(Faction faction) {
        return "pw_" + faction.id();
    }

    /**
     * Returns the first palette name not already used by a loaded faction, matched through
     * parseColor. When every palette color is taken it returns WHITE.
     */
    private String nextDynamicColor() {
        List<String> colors = List.of("DARK_PURPLE", "GOLD", "GREEN", "YELLOW", "BLUE", "LIGHT_PURPLE", "DARK_AQUA");
        Map<Colors, Boolean> used = new HashMap<>();
        factions.values().forEach(faction -> used.put(faction.color(), true));
        return colors.stream().filter(color -> !used.containsKey(parseColor(color))).findFirst().orElse("WHITE");
    }

    /**
     * Case-insensitive. Null, unknown names and constants whose isColor() is false all map to
     * WHITE.
     */
    private Colors parseColor(String value) {
        try {
            Colors color = Colors.valueOf(value == null ? "WHITE" : value.toUpperCase(Locale.ROOT));
            return color.isColor() ? color : Colors.WHITE;
        } catch (IllegalArgumentException ignored) {
            return Colors.WHITE;
        }
    }

    /**
     * winner is null whenever tie is true or no votes were cast.
     */
    public record ResolveResult(UUID winner, boolean tie, int votesCast, int members) {}
}
