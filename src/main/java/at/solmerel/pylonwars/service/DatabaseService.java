/*
 * Stores the game's persistent state (players, factions, votes, invites, pylons, missions,
 * shrines, the chronicle, death history and more) in one SQLite file in the plugin's data folder,
 * through a single JDBC connection. open() must run before any other method: it sets connection
 * options, creates each table and index if absent, and adds late-added player columns to older
 * files. Every public method is synchronized on the instance, so the one connection is never used
 * by two threads at once. Most methods are one SQL statement run through the private update and
 * query helpers, which bind arguments in order and turn SQLException into IllegalStateException.
 */
package at.solmerel.pylonwars.service;

import at.solmerel.pylonwars.PylonWarsPlugin;
import at.solmerel.pylonwars.model.Pylon;
import at.solmerel.pylonwars.model.PylonType;
import at.solmerel.pylonwars.model.Shrine;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;

/**
 * Faction ids are stored as given but looked up with lower(...) on both sides in most queries, so
 * reads, counts and deletes by faction match any letter case, while inserts and upserts keyed on a
 * faction id compare the stored text exactly.
 */
public final class DatabaseService {
    /**
     * Gives access to the data folder, the logger and the config that addChronicle reads its trim
     * limit from.
     */
    private final PylonWarsPlugin plugin;
    /**
     * Set by open() and shared by every method; it is null until open() succeeds, and any call
     * made before then fails on it.
     */
    private Connection connection;

    public DatabaseService(PylonWarsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Safe to call on an existing file because every CREATE uses IF NOT EXISTS and each added
     * column is checked first. Any SQL or driver-loading failure is rethrown as
     * IllegalStateException, so a failed open stops the caller rather than leaving half a schema
     * unnoticed.
     */
    public synchronized void open() {
        try {
            // mkdirs() is tried only when the folder is missing; a false result then means it
            // could not be made, and opening a file inside it would fail anyway.
            if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
                throw new IllegalStateException("Could not create plugin data directory");
            }
            File file = new File(plugin.getDataFolder(), "pylon-wars.db");
            // Loads the SQLite JDBC driver class by name so DriverManager can find it; if the
            // driver jar is absent this throws ClassNotFoundException, caught below.
            Class.forName("org.sqlite.JDBC");
            connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
            try (Statement statement = connection.createStatement()) {
                // Write-ahead logging lets readers keep working while a write is in progress
                // instead of blocking on the whole file.
                statement.execute("PRAGMA journal_mode=WAL");
                statement.execute("PRAGMA foreign_keys=ON");
                // Makes a statement wait up to 5000 ms for a lock held by another connection
                // before failing with a busy error.
                statement.execute("PRAGMA busy_timeout=5000");
                // One row per player keyed by the UUID string; the flag columns hold 0 or 1 and
                // are read back as booleans by comparing with 0.
                statement.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS players (
                            uuid TEXT PRIMARY KEY,
                            name TEXT NOT NULL,
                            faction_id TEXT,
                            kills INTEGER NOT NULL DEFAULT 0,
                            deaths INTEGER NOT NULL DEFAULT 0,
                            first_entry INTEGER NOT NULL DEFAULT 0,
                            intro_received INTEGER NOT NULL DEFAULT 0
                        )
                        """);
                statement.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS faction_state (
                            faction_id TEXT PRIMARY KEY,
                            leader_uuid TEXT,
                            start_world TEXT,
                            start_x REAL,
                            start_y REAL,
                            start_z REAL
                        )
                        """);
                statement.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS dynamic_factions (
                            id TEXT PRIMARY KEY,
                            display_name TEXT NOT NULL,
                            color TEXT NOT NULL,
                            prefix TEXT NOT NULL,
                            auto_assign INTEGER NOT NULL DEFAULT 0
                        )
                        """);
                // The composite key allows one vote per voter within a faction, which is what lets
                // vote() replace an earlier choice instead of adding a second row.
                statement.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS votes (
                            faction_id TEXT NOT NULL,
                            voter_uuid TEXT NOT NULL,
                            candidate_uuid TEXT NOT NULL,
                            PRIMARY KEY (faction_id, voter_uuid)
                        )
                        """);
                // expires_at is a millisecond timestamp compared against
                // System.currentTimeMillis() in consumeInvite.
                statement.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS invites (
                            faction_id TEXT NOT NULL,
                            player_uuid TEXT NOT NULL,
                            expires_at INTEGER NOT NULL,
                            PRIMARY KEY (faction_id, player_uuid)
                        )
                        """);
                // AUTOINCREMENT ids are handed back by insertPylon and used as pylon_id in both
                // mission tables; type holds a PylonType constant name.
                statement.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS pylons (
                            id INTEGER PRIMARY KEY AUTOINCREMENT,
                            faction_id TEXT NOT NULL,
                            type TEXT NOT NULL,
                            world TEXT NOT NULL,
                            x INTEGER NOT NULL,
                            y INTEGER NOT NULL,
                            z INTEGER NOT NULL,
                            level INTEGER NOT NULL DEFAULT 1,
                            xp INTEGER NOT NULL DEFAULT 0,
                            upgrade_points INTEGER NOT NULL DEFAULT 0,
                            detection_level INTEGER NOT NULL DEFAULT 0,
                            aura_level INTEGER NOT NULL DEFAULT 0,
                            ward_level INTEGER NOT NULL DEFAULT 0,
                            ascended INTEGER NOT NULL DEFAULT 0,
                            protected_until INTEGER NOT NULL DEFAULT 0
                        )
                        """);
                // Partial unique index: among rows with type 'MAIN', no two may share the same
                // faction_id, so inserting a second main pylon for a faction fails with a
                // constraint error.
                statement.executeUpdate("""
                        CREATE UNIQUE INDEX IF NOT EXISTS idx_one_main_pylon_per_faction
                        ON pylons(faction_id) WHERE type = 'MAIN'
                        """);
                // Progress is counted per material within a mission, so one mission can track
                // several materials for the same pylon.
                statement.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS mission_progress (
                            pylon_id INTEGER NOT NULL,
                            mission_id TEXT NOT NULL,
                            material TEXT NOT NULL,
                            amount INTEGER NOT NULL DEFAULT 0,
                            PRIMARY KEY (pylon_id, mission_id, material)
                        )
                        """);
                statement.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS mission_completed (
                            pylon_id INTEGER NOT NULL,
                            mission_id TEXT NOT NULL,
                            PRIMARY KEY (pylon_id, mission_id)
                        )
                        """);
                // Rows are created lazily by ensureFactionStats, which relies on every counter
                // defaulting to 0.
                statement.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS faction_stats (
                            faction_id TEXT PRIMARY KEY,
                            sieges_won INTEGER NOT NULL DEFAULT 0,
                            outposts_captured INTEGER NOT NULL DEFAULT 0,
                            dragon_kills INTEGER NOT NULL DEFAULT 0,
                            shrines_activated INTEGER NOT NULL DEFAULT 0
                        )
                        """);
                // milestone_key is the primary key, so each milestone can be held by one player
                // only; claimMilestone depends on this.
                statement.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS milestones (
                            milestone_key TEXT PRIMARY KEY,
                            player_uuid TEXT NOT NULL,
                            achieved_at INTEGER NOT NULL
                        )
                        """);
                // active_until and cooldown_until default to 0, so a shrine saved without timers
                // reads back as inactive times of zero.
                statement.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS shrines (
                            id TEXT PRIMARY KEY,
                            world TEXT NOT NULL,
                            x INTEGER NOT NULL,
                            y INTEGER NOT NULL,
                            z INTEGER NOT NULL,
                            active_faction TEXT,
                            active_until INTEGER NOT NULL DEFAULT 0,
                            cooldown_until INTEGER NOT NULL DEFAULT 0
                        )
                        """);
                // Generic key/value store; values are always text, and getStateLong parses them
                // back into numbers.
                statement.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS plugin_state (
                            state_key TEXT PRIMARY KEY,
                            state_value TEXT NOT NULL
                        )
                        """);
                // Ordered by the autoincrement id when trimming and reading, so insertion order
                // decides which entries are newest.
                statement.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS chronicle (
                            id INTEGER PRIMARY KEY AUTOINCREMENT,
                            event_key TEXT NOT NULL,
                            message TEXT NOT NULL,
                            created_at INTEGER NOT NULL
                        )
                        """);

                // Keeps block coordinates and a millisecond timestamp for each recorded death;
                // faction_id and source may be null.
                statement.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS death_history (
                            id INTEGER PRIMARY KEY AUTOINCREMENT,
                            player_uuid TEXT NOT NULL,
                            player_name TEXT NOT NULL,
                            faction_id TEXT,
                            cause TEXT NOT NULL,
                            source TEXT,
                            world TEXT NOT NULL,
                            x INTEGER NOT NULL,
                            y INTEGER NOT NULL,
                            z INTEGER NOT NULL,
                            created_at INTEGER NOT NULL
                        )
                        """);
                // Matches the lookup in getDeathHistory, which filters by player and sorts newest
                // first.
                statement.executeUpdate("""
                        CREATE INDEX IF NOT EXISTS idx_death_history_player_time
                        ON death_history(player_uuid, created_at DESC)
                        """);
                // The composite key records each owner/target pair once, so discoverFaction
                // reports only the first discovery.
                statement.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS faction_intel (
                            owner_faction TEXT NOT NULL,
                            target_faction TEXT NOT NULL,
                            discovered_at INTEGER NOT NULL,
                            discovered_by TEXT,
                            PRIMARY KEY(owner_faction, target_faction)
                        )
                        """);
                statement.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS faction_banner (
                            faction_id TEXT PRIMARY KEY,
                            material TEXT NOT NULL,
                            data TEXT NOT NULL
                        )
                        """);
                statement.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS landmarks (
                            id TEXT PRIMARY KEY,
                            display_name TEXT NOT NULL,
                            world TEXT NOT NULL,
                            x INTEGER NOT NULL,
                            y INTEGER NOT NULL,
                            z INTEGER NOT NULL
                        )
                        """);
            }
            // Runs after the CREATE statements so the table always exists when its columns are
            // checked. On a newly created table these columns are already present or are added
            // here; each definition has a default because SQLite rejects adding a NOT NULL column
            // without one.
            ensureColumn("players", "intro_received", "INTEGER NOT NULL DEFAULT 0");
            ensureColumn("players", "compass_received", "INTEGER NOT NULL DEFAULT 0");
            ensureColumn("players", "kill_streak", "INTEGER NOT NULL DEFAULT 0");
            ensureColumn("players", "bounty_xp", "INTEGER NOT NULL DEFAULT 0");
            ensureColumn("players", "bounties_claimed", "INTEGER NOT NULL DEFAULT 0");
            ensureColumn("players", "highest_bounty", "INTEGER NOT NULL DEFAULT 0");
            ensureColumn("players", "dragon_kills", "INTEGER NOT NULL DEFAULT 0");
            ensureColumn("players", "pylon_deaths", "INTEGER NOT NULL DEFAULT 0");
            ensureColumn("players", "last_seen", "INTEGER NOT NULL DEFAULT 0");
            ensureColumn("players", "faction_first_seen", "INTEGER NOT NULL DEFAULT 0");
        } catch (SQLException | ClassNotFoundException exception) {
            // Unchecked wrapper so callers need no throws clause; the original exception stays as
            // the cause.
            throw new IllegalStateException("Could not open SQLite database", exception);
        }
    }

    /**
     * Calling this without a successful open() is a no-op; the field is not cleared, so the closed
     * connection is still referenced afterwards.
     */
    public synchronized void close() {
        if (connection == null) return;
        try {
            connection.close();
        } catch (SQLException exception) {
            plugin.getLogger().warning("Could not close SQLite database: " + exception.getMessage());
        }
    }

    /**
     * Upsert: a first call creates the row with every other column at its default, and later calls
     * refresh only name and last_seen, leaving faction and counters untouched. Several update-only
     * methods below change nothing for a UUID with no row, so this or setFaction has to have
     * created it first.
     */
    public synchronized void touchPlayer(UUID uuid, String name) {
        update("""
                INSERT INTO players(uuid, name, last_seen) VALUES(?, ?, ?)
                ON CONFLICT(uuid) DO UPDATE SET name = excluded.name, last_seen = excluded.last_seen
                """,
                uuid.toString(), name, System.currentTimeMillis());
    }

    /**
     * Returns null both when the player has no row and when the row has no faction.
     */
    public synchronized String getFactionId(UUID uuid) {
        return queryString("SELECT faction_id FROM players WHERE uuid = ?", uuid.toString());
    }

    /**
     * Creates the row if needed; on conflict it overwrites faction_id and name but keeps every
     * counter and flag already stored.
     */
    public synchronized void setFaction(UUID uuid, String name, String factionId) {
        update("""
                INSERT INTO players(uuid, name, faction_id) VALUES(?, ?, ?)
                ON CONFLICT(uuid) DO UPDATE SET name = excluded.name, faction_id = excluded.faction_id
                """,
                uuid.toString(), name, factionId);
    }

    /**
     * Only clears the player's own column; votes, invites and leadership rows for the old faction
     * are left as they are.
     */
    public synchronized void clearFaction(UUID uuid) {
        update("UPDATE players SET faction_id = NULL WHERE uuid = ?", uuid.toString());
    }

    /**
     * queryInt yields 0 for a missing row, so an unknown player counts as not yet entered.
     */
    public synchronized boolean hasEnteredFactionWorld(UUID uuid) {
        return queryInt("SELECT first_entry FROM players WHERE uuid = ?", uuid.toString()) != 0;
    }

    /**
     * Flags are set to 1 and never back to 0 except by resetPlayerStarterState.
     */
    public synchronized void markFactionWorldEntered(UUID uuid) {
        update("UPDATE players SET first_entry = 1 WHERE uuid = ?", uuid.toString());
    }

    public synchronized boolean hasReceivedIntroBook(UUID uuid) {
        return queryInt("SELECT intro_received FROM players WHERE uuid = ?", uuid.toString()) != 0;
    }

    public synchronized void markIntroBookReceived(UUID uuid) {
        update("UPDATE players SET intro_received = 1 WHERE uuid = ?", uuid.toString());
    }

    public synchronized boolean hasReceivedCompass(UUID uuid) {
        return queryInt("SELECT compass_received FROM players WHERE uuid = ?", uuid.toString()) != 0;
    }

    public synchronized void markCompassReceived(UUID uuid) {
        update("UPDATE players SET compass_received = 1 WHERE uuid = ?", uuid.toString());
    }

    /**
     * Clears all three starter flags in one statement, so a player is treated as never having
     * entered, read the intro book or received the compass.
     */
    public synchronized void resetPlayerStarterState(UUID uuid) {
        update("UPDATE players SET first_entry = 0, intro_received = 0, compass_received = 0 WHERE uuid = ?", uuid.toString());
    }

    /**
     * A missing key or text that is not a valid long both return the fallback, e.g. stored "12x"
     * with fallback 0 gives 0.
     */
    public synchronized long getStateLong(String key, long fallback) {
        String value = queryString("SELECT state_value FROM plugin_state WHERE state_key = ?", key);
        if (value == null) return fallback;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Stores the number as decimal text, so getStateLong can parse it and getStateString would
     * return the same digits.
     */
    public synchronized void setStateLong(String key, long value) {
        update("""
                INSERT INTO plugin_state(state_key, state_value) VALUES(?, ?)
                ON CONFLICT(state_key) DO UPDATE SET state_value = excluded.state_value
                """, key, Long.toString(value));
    }

    /**
     * Only a missing key gives the fallback; a stored empty string is returned as it is.
     */
    public synchronized String getStateString(String key, String fallback) {
        String value = queryString("SELECT state_value FROM plugin_state WHERE state_key = ?", key);
        return value == null ? fallback : value;
    }

    public synchronized void setStateString(String key, String value) {
        update("""
                INSERT INTO plugin_state(state_key, state_value) VALUES(?, ?)
                ON CONFLICT(state_key) DO UPDATE SET state_value = excluded.state_value
                """, key, value);
    }

    /**
     * 0 means either no player row or a timestamp not yet set.
     */
    public synchronized long getFactionFirstSeen(UUID uuid) {
        return queryLong("SELECT faction_first_seen FROM players WHERE uuid = ?", uuid.toString());
    }

    /**
     * Returns the first-seen time, setting it to now if still 0. The UPDATE guards on
     * faction_first_seen = 0 so an existing value is never overwritten, and the value is read back
     * rather than returning now. Example: stored 0 at time 1700 → update writes 1700 and 1700 is
     * returned; a later call sees 1700 > 0 and returns it at once. With no player row the update
     * matches nothing and 0 is returned.
     */
    public synchronized long ensureFactionFirstSeen(UUID uuid) {
        long current = getFactionFirstSeen(uuid);
        if (current > 0L) return current;
        long now = System.currentTimeMillis();
        update("UPDATE players SET faction_first_seen = ? WHERE uuid = ? AND faction_first_seen = 0", now, uuid.toString());
        return getFactionFirstSeen(uuid);
    }

    public synchronized long getLastSeen(UUID uuid) {
        return queryLong("SELECT last_seen FROM players WHERE uuid = ?", uuid.toString());
    }

    /**
     * Increments in SQL so no read-modify-write is needed; a player without a row gets nothing
     * counted.
     */
    public synchronized void addKill(UUID uuid) {
        update("UPDATE players SET kills = kills + 1 WHERE uuid = ?", uuid.toString());
    }

    public synchronized void addDeath(UUID uuid) {
        update("UPDATE players SET deaths = deaths + 1 WHERE uuid = ?", uuid.toString());
    }

    public synchronized int getKills(UUID uuid) {
        return queryInt("SELECT kills FROM players WHERE uuid = ?", uuid.toString());
    }

    public synchronized int getDeaths(UUID uuid) {
        return queryInt("SELECT deaths FROM players WHERE uuid = ?", uuid.toString());
    }

    public synchronized void addPylonDeath(UUID uuid) {
        update("UPDATE players SET pylon_deaths = pylon_deaths + 1 WHERE uuid = ?", uuid.toString());
    }

    public synchronized int getPylonDeaths(UUID uuid) {
        return queryInt("SELECT pylon_deaths FROM players WHERE uuid = ?", uuid.toString());
    }

    /**
     * Raises pylon_deaths to the given value but never lowers it; negatives are clamped to 0
     * first. Example: stored 3 with deaths 5 → 5; stored 7 with deaths 5 → stays 7. The same
     * clamped value fills both placeholders of the CASE.
     */
    public synchronized void setPylonDeathsAtLeast(UUID uuid, int deaths) {
        update("""
                UPDATE players
                SET pylon_deaths = CASE WHEN pylon_deaths < ? THEN ? ELSE pylon_deaths END
                WHERE uuid = ?
                """, Math.max(0, deaths), Math.max(0, deaths), uuid.toString());
    }

    /**
     * Appends a history row with the location's world name and block coordinates, stamped with the
     * current time; it does not touch the pylon_deaths counter, which addPylonDeath keeps
     * separately.
     */
    public synchronized void recordPylonDeath(UUID uuid, String name, String factionId, String cause, String source, Location location) {
        update("""
                INSERT INTO death_history(player_uuid, player_name, faction_id, cause, source, world, x, y, z, created_at)
                VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """,
                uuid.toString(), name, factionId, cause, source, location.getWorld().getName(),
                location.getBlockX(), location.getBlockY(), location.getBlockZ(), System.currentTimeMillis());
    }

    /**
     * Pages through one player's deaths newest first; id DESC breaks ties between rows with the
     * same millisecond timestamp so paging stays stable.
     */
    public synchronized List<DeathHistoryEntry> getDeathHistory(UUID uuid, int limit, int offset) {
        List<DeathHistoryEntry> entries = new ArrayList<>();
        String sql = """
                SELECT id, player_uuid, player_name, faction_id, cause, source, world, x, y, z, created_at
                FROM death_history
                WHERE player_uuid = ?
                ORDER BY created_at DESC, id DESC
                LIMIT ? OFFSET ?
                """;
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // Limit is raised to at least 1 and offset to at least 0. Example: limit 10, offset 20
            // returns the 21st to 30th most recent deaths, or fewer if the player has less.
            bind(statement, uuid.toString(), Math.max(1, limit), Math.max(0, offset));
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    entries.add(new DeathHistoryEntry(
                            rs.getLong("id"),
                            UUID.fromString(rs.getString("player_uuid")),
                            rs.getString("player_name"),
                            rs.getString("faction_id"),
                            rs.getString("cause"),
                            rs.getString("source"),
                            rs.getString("world"),
                            rs.getInt("x"), rs.getInt("y"), rs.getInt("z"),
                            rs.getLong("created_at")));
                }
            }
            return entries;
        } catch (SQLException exception) {
            throw dbException(exception);
        }
    }

    /**
     * Total row count for the player, for working out how many pages getDeathHistory can return.
     */
    public synchronized int getDeathHistoryCount(UUID uuid) {
        return queryInt("SELECT COUNT(*) FROM death_history WHERE player_uuid = ?", uuid.toString());
    }

    /**
     * Matches names case-insensitively; if several rows share a name, the one with the latest
     * last_seen wins. Returns null for no match, a blank value, or text that is not a UUID.
     */
    public synchronized UUID findPlayerUuid(String name) {
        String value = queryString("SELECT uuid FROM players WHERE lower(name) = lower(?) ORDER BY last_seen DESC LIMIT 1", name);
        if (value == null || value.isBlank()) return null;
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public synchronized String getPlayerName(UUID uuid) {
        return queryString("SELECT name FROM players WHERE uuid = ?", uuid.toString());
    }

    public synchronized int getKillStreak(UUID uuid) {
        return queryInt("SELECT kill_streak FROM players WHERE uuid = ?", uuid.toString());
    }

    public synchronized int getBountyXp(UUID uuid) {
        return queryInt("SELECT bounty_xp FROM players WHERE uuid = ?", uuid.toString());
    }

    public synchronized int getBountiesClaimed(UUID uuid) {
        return queryInt("SELECT bounties_claimed FROM players WHERE uuid = ?", uuid.toString());
    }

    public synchronized int getHighestBounty(UUID uuid) {
        return queryInt("SELECT highest_bounty FROM players WHERE uuid = ?", uuid.toString());
    }

    public synchronized int getDragonKills(UUID uuid) {
        return queryInt("SELECT dragon_kills FROM players WHERE uuid = ?", uuid.toString());
    }

    /**
     * Writes the current streak and bounty and raises highest_bounty only when the new bounty is
     * larger. Example: highest 40, bountyXp 25 → highest stays 40; bountyXp 60 → 60. Negative
     * inputs are clamped to 0 before use.
     */
    public synchronized void setBountyState(UUID uuid, int killStreak, int bountyXp) {
        update("UPDATE players SET kill_streak = ?, bounty_xp = ?, highest_bounty = MAX(highest_bounty, ?) WHERE uuid = ?",
                Math.max(0, killStreak), Math.max(0, bountyXp), Math.max(0, bountyXp), uuid.toString());
    }

    public synchronized void incrementBountiesClaimed(UUID uuid) {
        update("UPDATE players SET bounties_claimed = bounties_claimed + 1 WHERE uuid = ?", uuid.toString());
    }

    public synchronized void incrementDragonKills(UUID uuid) {
        update("UPDATE players SET dragon_kills = dragon_kills + 1 WHERE uuid = ?", uuid.toString());
    }

    /**
     * The stats row is created first so the increment always finds a row to update; the four
     * increment methods below follow the same pattern.
     */
    public synchronized void incrementFactionSiegesWon(String factionId) {
        ensureFactionStats(factionId);
        update("UPDATE faction_stats SET sieges_won = sieges_won + 1 WHERE lower(faction_id) = lower(?)", factionId);
    }

    public synchronized void incrementFactionOutpostsCaptured(String factionId) {
        ensureFactionStats(factionId);
        update("UPDATE faction_stats SET outposts_captured = outposts_captured + 1 WHERE lower(faction_id) = lower(?)", factionId);
    }

    public synchronized void incrementFactionDragonKills(String factionId) {
        ensureFactionStats(factionId);
        update("UPDATE faction_stats SET dragon_kills = dragon_kills + 1 WHERE lower(faction_id) = lower(?)", factionId);
    }

    public synchronized void incrementFactionShrinesActivated(String factionId) {
        ensureFactionStats(factionId);
        update("UPDATE faction_stats SET shrines_activated = shrines_activated + 1 WHERE lower(faction_id) = lower(?)", factionId);
    }

    /**
     * Creates the row if missing before reading, so an unknown faction reads as all zeros; the
     * zero fallback covers a read that still finds no row.
     */
    public synchronized FactionStats getFactionStats(String factionId) {
        ensureFactionStats(factionId);
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT sieges_won, outposts_captured, dragon_kills, shrines_activated
                FROM faction_stats WHERE lower(faction_id) = lower(?)
                """)) {
            statement.setString(1, factionId);
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next()
                        ? new FactionStats(rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getInt(4))
                        : new FactionStats(0, 0, 0, 0);
            }
        } catch (SQLException exception) {
            throw dbException(exception);
        }
    }

    /**
     * Not synchronized itself; each caller shown is a synchronized method, so it runs under the
     * same lock.
     */
    private void ensureFactionStats(String factionId) {
        update("INSERT OR IGNORE INTO faction_stats(faction_id) VALUES(?)", factionId);
    }

    /**
     * Returns true only when this call inserted the row; if the key is already held by anyone,
     * INSERT OR IGNORE changes nothing and the result is false.
     */
    public synchronized boolean claimMilestone(String key, UUID playerId) {
        try (PreparedStatement statement = connection.prepareStatement("INSERT OR IGNORE INTO milestones(milestone_key, player_uuid, achieved_at) VALUES(?, ?, ?)")) {
            statement.setString(1, key);
            statement.setString(2, playerId.toString());
            statement.setLong(3, System.currentTimeMillis());
            return statement.executeUpdate() > 0;
        } catch (SQLException exception) {
            throw dbException(exception);
        }
    }

    /**
     * Loads every shrine ordered by id, with null active_faction for shrines no faction holds.
     */
    public synchronized List<Shrine> getShrines() {
        List<Shrine> result = new ArrayList<>();
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT id, world, x, y, z, active_faction, active_until, cooldown_until FROM shrines ORDER BY id")) {
            while (rs.next()) {
                result.add(new Shrine(
                        rs.getString("id"), rs.getString("world"), rs.getInt("x"), rs.getInt("y"), rs.getInt("z"),
                        rs.getString("active_faction"), rs.getLong("active_until"), rs.getLong("cooldown_until")));
            }
            return result;
        } catch (SQLException exception) {
            throw dbException(exception);
        }
    }

    /**
     * Upsert on the exact id: an existing shrine gets all its fields overwritten from the record,
     * a new id is inserted.
     */
    public synchronized void saveShrine(Shrine shrine) {
        update("""
                INSERT INTO shrines(id, world, x, y, z, active_faction, active_until, cooldown_until)
                VALUES(?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT(id) DO UPDATE SET world=excluded.world, x=excluded.x, y=excluded.y, z=excluded.z,
                    active_faction=excluded.active_faction, active_until=excluded.active_until, cooldown_until=excluded.cooldown_until
                """, shrine.id(), shrine.worldName(), shrine.x(), shrine.y(), shrine.z(),
                shrine.activeFactionId(), shrine.activeUntil(), shrine.cooldownUntil());
    }

    public synchronized void deleteShrine(String id) {
        update("DELETE FROM shrines WHERE lower(id) = lower(?)", id);
    }

    /**
     * Counts player rows whose faction matches in any case; players with a null faction are not
     * counted.
     */
    public synchronized int countMembers(String factionId) {
        return queryInt("SELECT COUNT(*) FROM players WHERE lower(faction_id) = lower(?)", factionId);
    }

    /**
     * COALESCE turns the null SUM of an empty faction into 0; getFactionDeaths does the same for
     * deaths.
     */
    public synchronized int getFactionKills(String factionId) {
        return queryInt("SELECT COALESCE(SUM(kills), 0) FROM players WHERE lower(faction_id) = lower(?)", factionId);
    }

    public synchronized int getFactionDeaths(String factionId) {
        return queryInt("SELECT COALESCE(SUM(deaths), 0) FROM players WHERE lower(faction_id) = lower(?)", factionId);
    }

    /**
     * Maps each player with a faction to the faction id as stored; players without one are
     * skipped.
     */
    public synchronized Map<UUID, String> getAssignments() {
        Map<UUID, String> result = new HashMap<>();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT uuid, faction_id FROM players WHERE faction_id IS NOT NULL");
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) result.put(UUID.fromString(rs.getString("uuid")), rs.getString("faction_id"));
            return result;
        } catch (SQLException exception) {
            throw dbException(exception);
        }
    }

    /**
     * UUIDs of all players in the faction in no particular order, empty for an unknown faction.
     */
    public synchronized List<UUID> getMembers(String factionId) {
        List<UUID> result = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement("SELECT uuid FROM players WHERE lower(faction_id) = lower(?)")) {
            statement.setString(1, factionId);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) result.add(UUID.fromString(rs.getString("uuid")));
            }
            return result;
        } catch (SQLException exception) {
            throw dbException(exception);
        }
    }

    /**
     * Null when the faction has no state row or no leader set; the value is a UUID string, not
     * parsed here.
     */
    public synchronized String getLeaderUuid(String factionId) {
        return queryString("SELECT leader_uuid FROM faction_state WHERE lower(faction_id) = lower(?)", factionId);
    }

    /**
     * A null leader stores NULL, removing leadership while keeping the row and any start location.
     */
    public synchronized void setLeader(String factionId, UUID leader) {
        update("""
                INSERT INTO faction_state(faction_id, leader_uuid) VALUES(?, ?)
                ON CONFLICT(faction_id) DO UPDATE SET leader_uuid = excluded.leader_uuid
                """, factionId, leader == null ? null : leader.toString());
        // Any change of leader discards every pending vote for the faction, so an election starts
        // from zero.
        clearVotes(factionId);
    }

    /**
     * A voter's second vote replaces the earlier candidate rather than adding to the count.
     */
    public synchronized void vote(String factionId, UUID voter, UUID candidate) {
        update("""
                INSERT INTO votes(faction_id, voter_uuid, candidate_uuid) VALUES(?, ?, ?)
                ON CONFLICT(faction_id, voter_uuid) DO UPDATE SET candidate_uuid = excluded.candidate_uuid
                """, factionId, voter.toString(), candidate.toString());
    }

    /**
     * Maps each candidate to the number of voters who chose them; candidates with no votes are
     * absent rather than 0.
     */
    public synchronized Map<UUID, Integer> getVoteCounts(String factionId) {
        Map<UUID, Integer> result = new HashMap<>();
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT candidate_uuid, COUNT(*) AS votes FROM votes
                WHERE lower(faction_id) = lower(?) GROUP BY candidate_uuid
                """)) {
            statement.setString(1, factionId);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) result.put(UUID.fromString(rs.getString("candidate_uuid")), rs.getInt("votes"));
            }
            return result;
        } catch (SQLException exception) {
            throw dbException(exception);
        }
    }

    /**
     * Number of voters who have voted in the faction, summed across all candidates.
     */
    public synchronized int getVoteCount(String factionId) {
        return queryInt("SELECT COUNT(*) FROM votes WHERE lower(faction_id) = lower(?)", factionId);
    }

    public synchronized void clearVotes(String factionId) {
        update("DELETE FROM votes WHERE lower(faction_id) = lower(?)", factionId);
    }

    /**
     * Keeps the exact double coordinates, not block coordinates; the leader column of an existing
     * row is left unchanged.
     */
    public synchronized void setStartLocation(String factionId, Location location) {
        update("""
                INSERT INTO faction_state(faction_id, start_world, start_x, start_y, start_z)
                VALUES(?, ?, ?, ?, ?)
                ON CONFLICT(faction_id) DO UPDATE SET
                    start_world = excluded.start_world,
                    start_x = excluded.start_x,
                    start_y = excluded.start_y,
                    start_z = excluded.start_z
                """, factionId, location.getWorld().getName(), location.getX(), location.getY(), location.getZ());
    }

    /**
     * Returns null when the faction has no row or its row has no start world, as with a row made
     * only by setLeader or createDynamicFaction.
     */
    public synchronized LocationData getStartLocation(String factionId) {
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT start_world, start_x, start_y, start_z FROM faction_state
                WHERE lower(faction_id) = lower(?) AND start_world IS NOT NULL
                """)) {
            statement.setString(1, factionId);
            try (ResultSet rs = statement.executeQuery()) {
                if (!rs.next()) return null;
                return new LocationData(rs.getString(1), rs.getDouble(2), rs.getDouble(3), rs.getDouble(4));
            }
        } catch (SQLException exception) {
            throw dbException(exception);
        }
    }

    /**
     * Keyed by the id as stored; auto_assign is read as true for any nonzero value.
     */
    public synchronized Map<String, DynamicFactionData> getDynamicFactions() {
        Map<String, DynamicFactionData> result = new HashMap<>();
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT id, display_name, color, prefix, auto_assign FROM dynamic_factions")) {
            while (rs.next()) {
                DynamicFactionData data = new DynamicFactionData(
                        rs.getString("id"), rs.getString("display_name"), rs.getString("color"),
                        rs.getString("prefix"), rs.getInt("auto_assign") != 0);
                result.put(data.id(), data);
            }
            return result;
        } catch (SQLException exception) {
            throw dbException(exception);
        }
    }

    /**
     * Plain INSERT, so an id already in dynamic_factions makes the call throw. A faction_state row
     * is then ensured without disturbing one that already exists.
     */
    public synchronized void createDynamicFaction(String id, String displayName, String color, String prefix) {
        update("INSERT INTO dynamic_factions(id, display_name, color, prefix, auto_assign) VALUES(?, ?, ?, ?, 0)",
                id, displayName, color, prefix);
        update("INSERT OR IGNORE INTO faction_state(faction_id) VALUES(?)", id);
    }

    /**
     * Re-inviting the same player to the same faction only moves the expiry time.
     */
    public synchronized void invite(String factionId, UUID player, long expiresAt) {
        update("""
                INSERT INTO invites(faction_id, player_uuid, expires_at) VALUES(?, ?, ?)
                ON CONFLICT(faction_id, player_uuid) DO UPDATE SET expires_at = excluded.expires_at
                """, factionId, player.toString(), expiresAt);
    }

    /**
     * Deletes the invite in every case, so an invite is single-use. queryLong gives 0 for a
     * missing invite, so missing and expired invites both return false; only an invite whose
     * expires_at is still in the future returns true.
     */
    public synchronized boolean consumeInvite(String factionId, UUID player) {
        long expires = queryLong("SELECT expires_at FROM invites WHERE lower(faction_id) = lower(?) AND player_uuid = ?",
                factionId, player.toString());
        if (expires <= System.currentTimeMillis()) {
            update("DELETE FROM invites WHERE lower(faction_id) = lower(?) AND player_uuid = ?", factionId, player.toString());
            return false;
        }
        update("DELETE FROM invites WHERE lower(faction_id) = lower(?) AND player_uuid = ?", factionId, player.toString());
        return true;
    }

    /**
     * Inserts with block coordinates and lets level, xp and the upgrade columns take their
     * defaults, then returns the new autoincrement id. A second MAIN pylon for a faction violates
     * the partial unique index and surfaces as IllegalStateException.
     */
    public synchronized long insertPylon(String factionId, PylonType type, Location location, long protectedUntil) {
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO pylons(faction_id, type, world, x, y, z, protected_until)
                VALUES(?, ?, ?, ?, ?, ?, ?)
                """, Statement.RETURN_GENERATED_KEYS)) {
            statement.setString(1, factionId);
            statement.setString(2, type.name());
            statement.setString(3, location.getWorld().getName());
            statement.setInt(4, location.getBlockX());
            statement.setInt(5, location.getBlockY());
            statement.setInt(6, location.getBlockZ());
            statement.setLong(7, protectedUntil);
            // Generated keys are read from the same statement right after the insert, since they
            // belong to that execution.
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                if (!keys.next()) throw new IllegalStateException("SQLite did not return a pylon ID");
                return keys.getLong(1);
            }
        } catch (SQLException exception) {
            throw dbException(exception);
        }
    }

    /**
     * All pylons in id order, which is insertion order.
     */
    public synchronized List<Pylon> getPylons() {
        List<Pylon> result = new ArrayList<>();
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT * FROM pylons ORDER BY id")) {
            while (rs.next()) result.add(readPylon(rs));
            return result;
        } catch (SQLException exception) {
            throw dbException(exception);
        }
    }

    /**
     * Null when no pylon has that id.
     */
    public synchronized Pylon getPylon(long id) {
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM pylons WHERE id = ?")) {
            statement.setLong(1, id);
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? readPylon(rs) : null;
            }
        } catch (SQLException exception) {
            throw dbException(exception);
        }
    }

    /**
     * At most one MAIN row exists per exact faction id because of the partial index; LIMIT 1 keeps
     * a single result when a case-insensitive match could find more.
     */
    public synchronized Pylon getMainPylon(String factionId) {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT * FROM pylons WHERE lower(faction_id) = lower(?) AND type = 'MAIN' LIMIT 1")) {
            statement.setString(1, factionId);
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? readPylon(rs) : null;
            }
        } catch (SQLException exception) {
            throw dbException(exception);
        }
    }

    /**
     * Rewrites all mutable fields by id; type, world and coordinates are never changed after
     * insert, and ascended is stored as 1 or 0.
     */
    public synchronized void updatePylon(Pylon pylon) {
        update("""
                UPDATE pylons SET faction_id=?, level=?, xp=?, upgrade_points=?, detection_level=?,
                    aura_level=?, ward_level=?, ascended=?, protected_until=? WHERE id=?
                """, pylon.factionId(), pylon.level(), pylon.xp(), pylon.upgradePoints(), pylon.detectionLevel(),
                pylon.auraLevel(), pylon.wardLevel(), pylon.ascended() ? 1 : 0, pylon.protectedUntil(), pylon.id());
    }

    /**
     * Mission rows keyed by this pylon id are removed before the pylon itself, so no progress or
     * completion row is left pointing at a deleted id.
     */
    public synchronized void deletePylon(long id) {
        update("DELETE FROM mission_progress WHERE pylon_id = ?", id);
        update("DELETE FROM mission_completed WHERE pylon_id = ?", id);
        update("DELETE FROM pylons WHERE id = ?", id);
    }

    /**
     * Returns 0 when nothing has been recorded for the combination yet.
     */
    public synchronized int getMissionProgress(long pylonId, String missionId, String material) {
        return queryInt("SELECT amount FROM mission_progress WHERE pylon_id=? AND mission_id=? AND material=?",
                pylonId, missionId, material);
    }

    /**
     * Stores an absolute amount rather than adding to it, so the caller computes the new total.
     */
    public synchronized void setMissionProgress(long pylonId, String missionId, String material, int amount) {
        update("""
                INSERT INTO mission_progress(pylon_id, mission_id, material, amount) VALUES(?, ?, ?, ?)
                ON CONFLICT(pylon_id, mission_id, material) DO UPDATE SET amount = excluded.amount
                """, pylonId, missionId, material, amount);
    }

    /**
     * True once completeMission has run for the pair.
     */
    public synchronized boolean isMissionCompleted(long pylonId, String missionId) {
        return queryInt("SELECT COUNT(*) FROM mission_completed WHERE pylon_id=? AND mission_id=?",
                pylonId, missionId) > 0;
    }

    /**
     * Repeat completion is ignored, so the pair is recorded once.
     */
    public synchronized void completeMission(long pylonId, String missionId) {
        update("INSERT OR IGNORE INTO mission_completed(pylon_id, mission_id) VALUES(?, ?)", pylonId, missionId);
    }

    /**
     * Adds an entry stamped with the current time, then trims the table.
     */
    public synchronized void addChronicle(String eventKey, String message) {
        update("INSERT INTO chronicle(event_key, message, created_at) VALUES(?, ?, ?)", eventKey, message, System.currentTimeMillis());
        // Trim the chronicle to the newest configured number of entries
        int max = Math.max(25, plugin.getConfig().getInt("chronicle.max-entries", 250));
        // Keeps the newest max rows by id and deletes the rest. Example: with the default of 250
        // and 251 rows, the row with the lowest id is removed. A configured value below 25 is
        // raised to 25.
        update("DELETE FROM chronicle WHERE id NOT IN (SELECT id FROM chronicle ORDER BY id DESC LIMIT ?)", max);
    }

    /**
     * Newest entries first; a limit below 1 is raised to 1.
     */
    public synchronized List<ChronicleEntry> getChronicle(int limit) {
        List<ChronicleEntry> result = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT event_key, message, created_at FROM chronicle ORDER BY id DESC LIMIT ?")) {
            statement.setInt(1, Math.max(1, limit));
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) result.add(new ChronicleEntry(rs.getString(1), rs.getString(2), rs.getLong(3)));
            }
            return result;
        } catch (SQLException exception) {
            throw dbException(exception);
        }
    }

    /**
     * Returns true only on the first discovery of target by owner; later discoveries keep the
     * original time and discoverer. A null discoverer is stored as NULL.
     */
    public synchronized boolean discoverFaction(String ownerFaction, String targetFaction, UUID by) {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT OR IGNORE INTO faction_intel(owner_faction, target_faction, discovered_at, discovered_by) VALUES(?, ?, ?, ?)")) {
            statement.setString(1, ownerFaction);
            statement.setString(2, targetFaction);
            statement.setLong(3, System.currentTimeMillis());
            statement.setString(4, by == null ? null : by.toString());
            return statement.executeUpdate() > 0;
        } catch (SQLException exception) { throw dbException(exception); }
    }

    /**
     * Target factions in the order they were discovered, oldest first.
     */
    public synchronized List<String> getDiscoveredFactions(String ownerFaction) {
        List<String> result = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT target_faction FROM faction_intel WHERE lower(owner_faction)=lower(?) ORDER BY discovered_at")) {
            statement.setString(1, ownerFaction);
            try (ResultSet rs = statement.executeQuery()) { while (rs.next()) result.add(rs.getString(1)); }
            return result;
        } catch (SQLException exception) { throw dbException(exception); }
    }

    /**
     * One banner per exact faction id; saving again replaces both material and data.
     */
    public synchronized void saveBanner(String factionId, String material, String data) {
        update("""
                INSERT INTO faction_banner(faction_id, material, data) VALUES(?, ?, ?)
                ON CONFLICT(faction_id) DO UPDATE SET material=excluded.material, data=excluded.data
                """, factionId, material, data);
    }

    /**
     * Null when no banner has been saved for the faction.
     */
    public synchronized BannerData getBanner(String factionId) {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT material, data FROM faction_banner WHERE lower(faction_id)=lower(?)")) {
            statement.setString(1, factionId);
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? new BannerData(rs.getString(1), rs.getString(2)) : null;
            }
        } catch (SQLException exception) { throw dbException(exception); }
    }

    /**
     * Only players with a positive bounty are listed, highest first; a limit below 1 is raised to
     * 1.
     */
    public synchronized List<PlayerSummary> getTopBounties(int limit) {
        List<PlayerSummary> result = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT uuid, name, faction_id, kills, deaths, kill_streak, bounty_xp
                FROM players WHERE bounty_xp > 0 ORDER BY bounty_xp DESC LIMIT ?
                """)) {
            statement.setInt(1, Math.max(1, limit));
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) result.add(new PlayerSummary(UUID.fromString(rs.getString("uuid")), rs.getString("name"), rs.getString("faction_id"),
                        rs.getInt("kills"), rs.getInt("deaths"), rs.getInt("kill_streak"), rs.getInt("bounty_xp")));
            }
            return result;
        } catch (SQLException exception) { throw dbException(exception); }
    }

    /**
     * Upsert on the exact id with block coordinates of the location.
     */
    public synchronized void saveLandmark(String id, String displayName, Location location) {
        update("""
                INSERT INTO landmarks(id, display_name, world, x, y, z) VALUES(?, ?, ?, ?, ?, ?)
                ON CONFLICT(id) DO UPDATE SET display_name=excluded.display_name, world=excluded.world, x=excluded.x, y=excluded.y, z=excluded.z
                """, id, displayName, location.getWorld().getName(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /**
     * Deletes by id in any letter case.
     */
    public synchronized void deleteLandmark(String id) {
        update("DELETE FROM landmarks WHERE lower(id)=lower(?)", id);
    }

    /**
     * All landmarks ordered by id.
     */
    public synchronized List<LandmarkData> getLandmarks() {
        List<LandmarkData> result = new ArrayList<>();
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT id, display_name, world, x, y, z FROM landmarks ORDER BY id")) {
            while (rs.next()) result.add(new LandmarkData(rs.getString(1), rs.getString(2), rs.getString(3), rs.getInt(4), rs.getInt(5), rs.getInt(6)));
            return result;
        } catch (SQLException exception) { throw dbException(exception); }
    }

    /**
     * Reads from the cursor's current row by column name. The type text is turned back into a
     * PylonType with valueOf, which works because insertPylon stores type.name().
     */
    private Pylon readPylon(ResultSet rs) throws SQLException {
        return new Pylon(rs.getLong("id"), rs.getString("faction_id"), PylonType.valueOf(rs.getString("type")),
                rs.getString("world"), rs.getInt("x"), rs.getInt("y"), rs.getInt("z"),
                rs.getInt("level"), rs.getInt("xp"), rs.getInt("upgrade_points"), rs.getInt("detection_level"),
                rs.getInt("aura_level"), rs.getInt("ward_level"), rs.getInt("ascended") != 0,
                rs.getLong("protected_until"));
    }

    /**
     * Prepares, binds and runs one statement, closing it afterwards; failures become
     * IllegalStateException via dbException.
     */
    private void update(String sql, Object... values) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, values);
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw dbException(exception);
        }
    }

    /**
     * First column of the first row, or null when the query returns no rows; further rows are
     * ignored.
     */
    private String queryString(String sql, Object... values) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, values);
            try (ResultSet rs = statement.executeQuery()) { return rs.next() ? rs.getString(1) : null; }
        } catch (SQLException exception) { throw dbException(exception); }
    }

    /**
     * First column of the first row as int, or 0 when there are no rows, so a missing row and a
     * stored 0 look the same; a NULL value also reads as 0 through getInt.
     */
    private int queryInt(String sql, Object... values) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, values);
            try (ResultSet rs = statement.executeQuery()) { return rs.next() ? rs.getInt(1) : 0; }
        } catch (SQLException exception) { throw dbException(exception); }
    }

    /**
     * Like queryInt but for long values such as timestamps; no row gives 0L.
     */
    private long queryLong(String sql, Object... values) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, values);
            try (ResultSet rs = statement.executeQuery()) { return rs.next() ? rs.getLong(1) : 0L; }
        } catch (SQLException exception) { throw dbException(exception); }
    }

    // Adds the column to tables created by older schemas that lack it
    private void ensureColumn(String table, String column, String definition) throws SQLException {
        boolean exists = false;
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (rs.next()) {
                if (column.equalsIgnoreCase(rs.getString("name"))) {
                    exists = true;
                    break;
                }
            }
        }
        if (!exists) {
            try (Statement statement = connection.createStatement()) {
                // Runs only when no existing column matched ignoring case, so calling this again
                // for the same column does nothing.
                statement.executeUpdate("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
            }
        }
    }

    /**
     * JDBC parameters are numbered from 1, hence i + 1; setObject lets the driver choose the SQL
     * type from each Java value.
     */
    private void bind(PreparedStatement statement, Object... values) throws SQLException {
        for (int i = 0; i < values.length; i++) statement.setObject(i + 1, values[i]);
    }

    /**
     * Returns rather than throws so callers can write throw dbException(e), keeping the compiler
     * aware that the method does not continue.
     */
    private IllegalStateException dbException(SQLException exception) {
        return new IllegalStateException("SQLite operation failed: " + exception.getMessage(), exception);
    }

    /**
     * Coordinates are doubles because start_x, start_y and start_z are stored as REAL with exact
     * positions.
     */
    public record LocationData(String world, double x, double y, double z) {}
    /**
     * Counts read from faction_stats in the column order of getFactionStats' SELECT.
     */
    public record FactionStats(int siegesWon, int outpostsCaptured, int dragonKills, int shrinesActivated) {}
    /**
     * One row of dynamic_factions, with auto_assign read as a boolean.
     */
    public record DynamicFactionData(String id, String displayName, String color, String prefix, boolean autoAssign) {}
    public record ChronicleEntry(String eventKey, String message, long createdAt) {}
    public record BannerData(String material, String data) {}
    /**
     * Player row fields as read by getTopBounties; factionId may be null.
     */
    public record PlayerSummary(UUID uuid, String name, String factionId, int kills, int deaths, int killStreak, int bountyXp) {}

    /**
     * One death_history row; factionId and source may be null, coordinates are block positions and
     * createdAt is epoch milliseconds.
     */
    public record DeathHistoryEntry(
            long id,
            UUID playerUuid,
            String playerName,
            String factionId,
            String cause,
            String source,
            String world,
            int x,
            int y,
            int z,
            long createdAt) {}

    /**
     * One landmark with block coordinates, as stored by saveLandmark.
     */
    public record LandmarkData(String id, String displayName, String world, int x, int y, int z) {}
}
