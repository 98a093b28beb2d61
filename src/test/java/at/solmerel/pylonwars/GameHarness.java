/*
 * Shared helpers on top of ServerTest: short lookups for players, ids, the database and faction
 * ids, and config writes that the next command already sees. It also builds the exact teleport
 * line the console prints, so tests can match a spawn location.
 */
package at.solmerel.pylonwars;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import at.solmerel.pylonwars.service.DatabaseService;

/** Shared steps for the combat, hazard, routing and progress tests. */
abstract class GameHarness extends ServerTest {
    Player p(String name) { return server.player(name); }

    UUID id(String name) { return db().findPlayerUuid(name); }

    DatabaseService db() { return plugin().getDatabase(); }

    String fac(String name) { return plugin().getFactionService().getFaction(id(name)).id(); }

    void set(String key, Object value) { plugin().getConfig().set(key, value); }

    /** Started game with alice and bob in rival factions, grace and newbie protection off. */
    void pvp() {
        startedGameWithTwoPlayers();
        pvpOn();
    }

    /**
     * Zeroes both protection timers without restarting the game, so a test can call it midway once
     * the blocked case has been shown.
     */
    void pvpOn() {
        set("combat.preparation-minutes", 0);
        set("combat.newbie-protection-minutes", 0);
    }

    /** The teleport line the console prints for a move of that player to the location. */
    static String to(String name, Location l) {
        // Locale.ROOT keeps a period as the decimal mark whatever the default locale is, so the
        // line matches text such as pylon-world 31.5 66.0 30.5.
        return String.format(Locale.ROOT, "* %s -> %s %.1f %.1f %.1f", name, l.getWorld().getName(), l.getX(), l.getY(), l.getZ());
    }

    String spawnOf(String name) {
        return to(name, plugin().getPylonService().getFactionSpawn(plugin().getFactionService().getFaction(fac(name))));
    }

    /** "X Y Z" of the block dx east of the player's feet block, dy up. */
    String near(String name, int dx, int dy) {
        Location l = p(name).getLocation();
        // Only X and Y are offset; Z is the feet block's own Z.
        return (l.getBlockX() + dx) + " " + (l.getBlockY() + dy) + " " + l.getBlockZ();
    }

}
