package at.solmerel.pylonwars;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Starts the stand-in server with the plug-in in a temporary folder; tests drive it with console lines.
 */
public abstract class ServerTest {
    @TempDir
    protected Path dir;
    protected StandInServer server;

    protected List<String> hostPlugins() {
        return List.of();
    }

    @BeforeEach
    void startServer() {
        server = StandInServer.start(dir, hostPlugins());
    }

    @AfterEach
    void stopServer() {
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

    protected PylonWarsPlugin plugin() {
        return (PylonWarsPlugin) Bukkit.getPluginManager().getPlugin("PylonWars");
    }

    /** alice (op) starts the game; alice and bob join and land in different factions. */
    protected void startedGameWithTwoPlayers() {
        run("join alice", "op alice", "alice: /pylon start", "join bob", "alice: /pylon join", "bob: /pylon join", "tick 2");
    }
}
