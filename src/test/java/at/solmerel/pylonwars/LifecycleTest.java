/*
 * Tests the plugin's lifecycle: what enabling creates and registers, what disabling shuts down,
 * what survives a full server restart, and what /pw reload re-reads from config.yml. city() builds
 * the shared starting state with a Red City Crystal, and the restart test then checks factions,
 * pylons, landmarks, shrines, the chronicle and the placed blocks after restart().
 */
package at.solmerel.pylonwars;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** J1-J3: enable and disable, a restart keeping the game, /pw reload. */
class LifecycleTest extends ServerTest {
    /** alice (op) leads red with City Crystal #1 at 64 65 64; bob is blue. */
    private void city() {
        // Only alice is op, so only she can start the game and assign players, while bob joins on
        // his own and is balanced into blue.
        run("join alice", "op alice", "alice: /pylon start", "alice: /pylon assign alice red", "join bob",
                "bob: /pylon join", "tick 1", "pw leader set alice", "alice place BEACON 64 65 64");
    }

    @Test
    void enableSavesConfigOpensTheDatabaseAndRegistersCommandsAndListeners() throws Exception {
        Path folder = dir.resolve("plugins/PylonWars");
        assertTrue(Files.exists(folder.resolve("config.yml")));
        assertTrue(Files.exists(folder.resolve("pylon-wars.db")));
        // The tab completion of "/f m" must offer members, which shows the faction command was
        // registered.
        String o = out("pw status", "join alice", "alice: /pylon", "tab alice /f m");
        assertTrue(o.contains("Game: NOT STARTED"));
        assertTrue(o.contains("[alice] Status: NOT STARTED"));
        assertTrue(o.contains("members"));
        assertNotNull(plugin().getDatabase().findPlayerUuid("alice"), "the join listener stored alice");
        PylonWarsPlugin plugin = plugin();
        // Nulling server after stopping it by hand keeps later code from reusing the stopped
        // instance.
        server.stop();
        server = null;
        assertFalse(plugin.isEnabled());
        // After disable any database call must throw, which shows the connection was closed.
        assertThrows(Exception.class, () -> plugin.getDatabase().setStateString("x", "y"));
    }

    @Test
    void enableSyncsThePlayersAlreadyOnline() {
        city();
        // A server reload runs enable again while alice is online, and enable must rebuild her
        // tab-list name and team right away.
        has(out("reload", "tablist"), "tablist alice: '[Red] alice' pw_red prefix='[Red] ' color=red");
    }

    @Test
    void restartKeepsGameFactionsPylonsLandmarksStatsAndChronicle() {
        city();
        // 1500 XP takes the crystal to level 2, which also writes a pylon_level chronicle entry
        // that the restart must keep.
        run("pw xp red 1500", "alice: /pw landmark add spire Old Spire", "tp alice pylon-world 70 65 70 0 90",
                "alice: /pw shrine add well");
        restart();
        String o = out("join alice", "pw status", "alice: /pylon status", "pw landmark list", "pw shrine list");
        assertTrue(o.contains("Game: RUNNING"));
        assertTrue(o.contains("Red | members 1 | leader alice | city L2 #1"));
        assertTrue(o.contains("Blue | members 1 | leader - | city unplaced"));
        assertTrue(o.contains("City Crystal #1 | Level 2 | XP 1500"));
        assertTrue(o.contains("Old Spire"));
        assertTrue(o.contains("well @ pylon-world"));
        assertTrue(plugin().getDatabase().getChronicle(10).stream().anyMatch(e -> e.eventKey().equals("pylon_level")));
        assertTrue(out("block pylon-world 64 65 64").contains("BEACON"));
        // The crystal's display entity is only restored once its chunk loads, which needs the
        // ticks first.
        assertTrue(out("tick 2", "entities pylon-world").contains("pylonwars:1"), "crystal visual back after chunk load");
    }

    @Test
    void reloadRereadsTheConfig() throws Exception {
        city();
        Path config = dir.resolve("plugins/PylonWars/config.yml");
        // Both replacements rely on the exact text of the default config; if that text changes,
        // replace does nothing and the assertions below fail.
        String text = Files.readString(config).replace("level-radii: [100,", "level-radii: [120,")
                .replace("factions:\n", "factions:\n  green:\n    color: GREEN\n    display-name: Green\n");
        Files.writeString(config, text);
        String o = out("pw reload", "alice: /pylon status", "pw status");
        assertTrue(o.contains("Pylon Wars reloaded."));
        assertTrue(o.contains("Radius 120"));
        assertTrue(o.contains("Green | members 0"));
    }
}
