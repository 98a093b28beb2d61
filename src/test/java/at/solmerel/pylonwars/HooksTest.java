/*
 * Checks the plugin's PlaceholderAPI placeholders and how it behaves when Multiverse plugins are
 * present, driving a simulated server through ServerTest's run, out and restart helpers. The hosts
 * field holds the plugin names that the hostPlugins override returns, and hosts(...) swaps that
 * list and restarts so the next server start sees the new set. The Multiverse-Inventories case
 * writes that plugin's groups.yml and config.yml before each restart, then turns the player's
 * /deaths output into a number so one assertion can cover each group setup.
 */
package at.solmerel.pylonwars;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** PlaceholderAPI placeholders and the Multiverse hooks (J44, J45). */
class HooksTest extends ServerTest {
    /**
     * Default for every test: only PlaceholderAPI is present until a test calls hosts(...), which
     * replaces the list and does not add to it.
     */
    private List<String> hosts = List.of("PlaceholderAPI");

    @Override
    protected List<String> hostPlugins() {
        return hosts;
    }

    /**
     * Because of the restart, players and their state must be set up again afterwards, which is
     * why callers join players again after calling this.
     */
    private void hosts(String... names) {
        hosts = List.of(names);
        restart();
    }

    @Test
    void placeholdersShowThePlayersFactionAndCity() {
        startedGameWithTwoPlayers();
        run("pw assign alice red", "pw assign bob blue", "tick 2", "pw leader set alice",
                "tp alice pylon-world 1003 65 1000", "alice place BEACON 1000 65 1000", "pw points red 2", "join carol");
        // Worked expectation for alice, the Red leader with a fresh City Crystal and 2 points
        // given: display name Red, id red, leader alice, level 1, radius 100, protection 5h 59m, 2
        // upgrade points, 0 kills. An unknown key such as nope is left as literal text.
        assertTrue(out("papi parse alice %pylonwars_faction%/%pylonwars_FACTION_ID%/%pylonwars_leader%/%pylonwars_pylon_level%/"
                + "%pylonwars_pylon_radius%/%pylonwars_pylon_protection%/%pylonwars_upgrade_points%/%pylonwars_kills%/%pylonwars_nope%")
                .contains("[console] Red/red/alice/1/100/5h 59m/2/0/%pylonwars_nope%"));
        // Blue has no leader and no crystal, so the leader field is empty, the level is 0 and the
        // protection is none.
        assertTrue(out("papi parse bob %pylonwars_faction%/%pylonwars_leader%/%pylonwars_pylon_level%/%pylonwars_pylon_protection%")
                .contains("[console] Blue//0/none"));
        // carol joined the server but not the game, so the faction placeholder resolves to an
        // empty string between the brackets.
        assertTrue(out("papi parse carol [%pylonwars_faction%]").contains("[console] []"));
    }

    @Test
    void placeholdersCanBeSwitchedOff() {
        // Saved before the restart so the switched-off setting is what the plugin reads when it
        // enables again.
        plugin().getConfig().set("placeholderapi.enabled", false);
        plugin().saveConfig();
        restart();
        run("join alice");
        assertTrue(out("papi parse alice %pylonwars_kills%").contains("[console] %pylonwars_kills%"));
    }

    @Test
    void worldsAreCreatedThroughMultiverseCore() {
        hosts("Multiverse-Core");
        run("join alice", "op alice");
        String start = out("alice: /pylon start");
        assertTrue(start.contains("Creating Pylon Wars world through Multiverse: pylon-world"));
        assertTrue(start.contains("Created world 'pylon-world_nether'."));
        // The plugin's own world-creation message must be absent, which shows the world was not
        // made directly through Bukkit.
        assertFalse(start.contains("Created Pylon Wars world"), "not by Bukkit");
        assertEquals(org.bukkit.World.Environment.THE_END, server.world("pylon-world_the_end").getEnvironment());
        // On reload the plugin registers the already existing world with Multiverse and does not
        // create it again.
        assertTrue(out("pw reload").contains("Ensuring existing Pylon Wars world is registered with Multiverse: pylon-world"));
    }

    @Test
    void netherRoutingIsLeftToMultiverseNetherPortals() {
        startedGameWithTwoPlayers();
        // Pylon Wars keeps y at least 8 above the bottom; the vanilla target (the stand-in's) only 1.
        assertTrue(out("tp bob pylon-world 800 -63 -160", "bob portal nether").contains("* bob -> pylon-world_nether 100.0 -56.0 -20.0"));
        // After this restart bob is offline, so he has to join again before the same portal trip
        // is repeated.
        hosts("Multiverse-NetherPortals");
        run("join bob");
        assertTrue(out("tp bob pylon-world 800 -63 -160", "bob portal nether").contains("* bob -> pylon-world_nether 100.0 -63.0 -20.0"));
    }

    /**
     * The first name differs in case from pylon-world, and the p1 and p6 cases still expect an
     * import, so group world names are matched without regard to case.
     */
    private static final String WORLDS = "worlds: [Pylon-World, pylon-world_nether, pylon-world_the_end]\n";

    @Test
    void deathsAreImportedOnlyFromAGroupSharingGameStatisticsOverTheCoreWorlds() throws IOException {
        hosts("Multiverse-Inventories");
        run("join alice", "op alice", "alice: /pylon start");
        // Import needs a group named pylon that covers all three core worlds, with game_statistics
        // both shared and listed as an optional share.
        assertEquals(2, imported("p1", "pylon:\n    " + WORLDS + "    shares: [game_statistics]", "game_statistics"));
        assertEquals(0, imported("p2", "other:\n    " + WORLDS + "    shares: [game_statistics]", "game_statistics"), "group missing");
        assertEquals(0, imported("p3", "pylon:\n    worlds: [pylon-world, pylon-world_nether]\n    shares: [all]", "game_statistics"), "world missing");
        assertEquals(0, imported("p4", "pylon:\n    " + WORLDS + "    shares: [inventory]", "game_statistics"), "not shared");
        // A wildcard share with an empty optionals list does not count as sharing game_statistics.
        assertEquals(0, imported("p5", "pylon:\n    " + WORLDS + "    shares: ['*']", ""), "not an optional share");
        // all covers the share, and the optional name matches even in upper case.
        assertEquals(2, imported("p6", "pylon:\n    " + WORLDS + "    shares: [all]", "GAME_STATISTICS"));
    }

    /** Writes Multiverse-Inventories' files, restarts, lets a new player die twice outside the game, join, and returns the Pylon deaths shown. */
    private int imported(String name, String group, String optionals) throws IOException {
        // Path is relative to the server directory dir that the test base provides.
        Path folder = dir.resolve("plugins/Multiverse-Inventories");
        Files.writeString(folder.resolve("groups.yml"), "groups:\n  " + group + "\n");
        Files.writeString(folder.resolve("config.yml"), "shares:\n  use_optionals: [" + optionals + "]\n");
        restart();
        // Two VOID deaths happen before /pylon join, outside the game, so any Pylon deaths shown
        // can only come from the import.
        String deaths = out("join " + name, name + " damage VOID 100", name + " damage VOID 100", name + ": /pylon join", "tick 5", name + ": /deaths");
        // Returns -1 when neither count appears, so an unexpected output fails the assertEquals
        // instead of matching 0.
        return deaths.contains("Pylon deaths: 2 ") ? 2 : deaths.contains("Pylon deaths: 0 ") ? 0 : -1;
    }
}
