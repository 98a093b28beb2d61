package at.solmerel.pylonwars;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import at.solmerel.pylonwars.model.Faction;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Starts the stand-in server with the plug-in in a temporary folder; tests drive it with console lines.
 */
public abstract class ServerTest {
    /**
     * JUnit creates a new folder for each test; restart reuses it, so files written before a
     * restart are read again after it.
     */
    @TempDir
    protected Path dir;
    protected StandInServer server;

    /**
     * Passed to every start, including restart; subclasses override it, and the default list is
     * empty.
     */
    protected List<String> hostPlugins() {
        return List.of();
    }

    @BeforeEach
    void startServer() {
        server = StandInServer.start(dir, hostPlugins());
    }

    @AfterEach
    void stopServer() {
        // server stays null if start threw, and stopping is then skipped.
        if (server != null) server.stop();
    }

    /** Runs the console lines and returns everything they printed, one line each. */
    protected List<String> run(String... lines) {
        List<String> output = new ArrayList<>();
        for (String line : lines) output.addAll(server.run(line));
        return output;
    }

    /** The output of the lines joined with newlines, for contains checks. */
    protected String out(String... lines) {
        return String.join("\n", run(lines));
    }

    protected void restart() {
        server.stop();
        server = StandInServer.start(dir, hostPlugins());
    }

    protected static void has(String output, String... parts) {
        // The message supplier is built only on failure and prints the whole output, to show what
        // was there instead.
        for (String part : parts) assertTrue(output.contains(part), () -> "no '" + part + "' in:\n" + output);
    }

    /** The id of the online player's faction, or null. */
    protected String faction(String player) {
        Faction faction = plugin().getFactionService().getFaction(server.player(player));
        return faction == null ? null : faction.id();
    }

    /** Sets config paths and values in pairs, saves, and reloads the plug-in. */
    protected void config(Object... pairs) {
        // Even indexes are paths and odd ones values, e.g. config("a.b", 5, "c", true) sets two
        // keys; an odd count throws ArrayIndexOutOfBoundsException and a non-String path a
        // ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) plugin().getConfig().set((String) pairs[i], pairs[i + 1]);
        plugin().saveConfig();
        run("pw reload");
    }

    protected PylonWarsPlugin plugin() {
        return (PylonWarsPlugin) Bukkit.getPluginManager().getPlugin("PylonWars");
    }

    /** alice (op) starts the game; alice and bob join and land in different factions. */
    protected void startedGameWithTwoPlayers() {
        // The order matters for the output tests expect: alice is op before /pylon start, bob
        // joins the server after it, and two ticks pass after both /pylon join commands.
        run("join alice", "op alice", "alice: /pylon start", "join bob", "alice: /pylon join", "bob: /pylon join", "tick 2");
    }
}
