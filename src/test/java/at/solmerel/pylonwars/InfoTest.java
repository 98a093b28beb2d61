/*
 * Covers the player-facing information features: the faction compass, the guide book, the /season,
 * /history and /rivalry reports, the Wanted Board display entity, and the scoreboard teams that
 * show faction prefixes in the tab list. Each test builds a started game through ServerTest
 * helpers, often via city() for a Red City Crystal, and then reads results from command output,
 * the inventory listing or the Bukkit scoreboard. count parses the simulated "inv" output so item
 * checks do not depend on inventory slots.
 */
package at.solmerel.pylonwars;

import static org.junit.jupiter.api.Assertions.*;

import org.bukkit.Bukkit;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.Test;

/** Faction compass, guide book, /season /history /rivalry, Wanted Board, tab list and teams (J39-J43). */
class InfoTest extends ServerTest {
    /** alice leads Red with a City Crystal at 1000 65 1000; bob is Blue. */
    private void city() {
        // Ticks let the assignments settle before leadership is set and the crystal is placed at
        // 1000 65 1000, three blocks from alice.
        startedGameWithTwoPlayers();
        run("pw assign alice red", "pw assign bob blue", "tick 2", "pw leader set alice",
                "tp alice pylon-world 1003 65 1000", "alice place BEACON 1000 65 1000");
    }

    /** How many items in the player's inventory show that fragment. */
    private int count(String player, String fragment) {
        // Only slot lines such as "  3: ... x2 ..." are counted, and the amount after x is summed,
        // so a line with x2 adds 2 and stacks in different slots add up.
        return run(player + " inv").stream().filter(line -> line.matches("  \\d+: .*") && line.contains(fragment))
                .mapToInt(line -> Integer.parseInt(line.replaceFirst(".* x(\\d+) .*", "$1"))).sum();
    }

    @Test
    void compassCommandGivesAFactionCompass() {
        startedGameWithTwoPlayers();
        run("join carol");
        assertTrue(out("carol: /compass").contains("Use /pylon join and enter the Pylon Wars world"));
        // alice already holds one compass from joining, so the command adds a second one and does
        // not replace it.
        assertEquals(1, count("alice", "Faction Compass"));
        assertTrue(out("alice: /compass").contains("[alice] You received your Faction Compass."));
        assertEquals(2, count("alice", "Faction Compass"));
    }

    @Test
    void compassRightClickCyclesSpawnRallyAndPylons() {
        city();
        run("alice: /faction rally", "alice: /pw givepylon alice outpost", "tp alice pylon-world 1300 65 1000",
                "alice place BEACON 1300 65 1000", "tp alice pylon-world 1003 65 1000");
        // Right-clicking cycles through rally, crystal, the outpost as Frontier Pylon #2 and
        // spawn, then wraps back to the rally on the fifth use.
        String[] targets = {"Active Rally", "City Crystal", "Frontier Pylon #2", "Faction Spawn", "Active Rally"};
        for (String target : targets) {
            run("alice use COMPASS");
            assertEquals(1, count("alice", "Target: " + target), target);
        }
        // In the overworld the targets are in pylon-world, so the compass only reports that the
        // target is elsewhere.
        run("tp alice world 0 65 0", "alice use COMPASS");
        assertEquals(1, count("alice", "Target is in another world."));
    }

    @Test
    void guideCommandGivesTheBookWhenAllowed() {
        startedGameWithTwoPlayers();
        run("join carol");
        assertTrue(out("carol: /guide").contains("Use /pylon join and enter the Pylon Wars world before requesting the guide."));
        assertEquals(1, count("alice", "Pylon Wars Guide"));
        assertTrue(out("alice: /guide").contains("[alice] You received the Pylon Wars guide."));
        assertEquals(2, count("alice", "Pylon Wars Guide"));
        // Set without saving or reloading, so the guide command reads this option at call time.
        plugin().getConfig().set("intro-book.allow-guide-command", false);
        assertTrue(out("alice: /guide").contains("The guide command is disabled."));
    }

    @Test
    void seasonHistoryAndRivalryReportTheWar() {
        startedGameWithTwoPlayers();
        run("pw assign alice red", "pw assign bob blue", "tick 2");
        assertTrue(out("alice: /season").contains("Phase: PREPARATION"));
        plugin().getConfig().set("combat.preparation-minutes", 0);
        plugin().getConfig().set("combat.newbie-protection-minutes", 0);
        run("tp alice pylon-world 0 65 0", "tp bob pylon-world 1 65 0", "alice hit bob 40", "tick 2");
        String season = out("alice: /season");
        assertTrue(season.contains("Phase: ACTIVE"));
        assertTrue(season.contains("You — Season PvP: 1 K / 0 D"));
        assertTrue(season.contains("Red | City unplaced | Outposts 0 (0 captured) | PvP 1K/0D"));
        // The console gets the report but without the personal line.
        assertFalse(out("season").contains("You —"), "the console has no own stats");
        String history = out("bob: /history");
        assertTrue(history.contains("Pylon Wars began in pylon-world."));
        assertTrue(history.contains("bob fell to alice of Red."));
        String rivalry = out("bob: /rivalry");
        assertTrue(rivalry.contains("Blue — PvP 0 / deaths 1"));
        assertTrue(rivalry.contains("- bob fell to alice of Red."));
        // /rivalry keeps only conflict entries from the chronicle, so the season-start entry shown
        // by /history is filtered out.
        assertFalse(rivalry.contains("began"), "only conflict entries");
    }

    @Test
    void wantedBoardShowsTopBountiesAndTheLatestChronicleAndComesBackAfterARestart() {
        city();
        // The board is placed at the sender's location, so the console is refused.
        assertTrue(out("pw board").contains("Use this command in-game."));
        assertTrue(out("alice: /pw board").contains("Wanted Board placed here."));
        String board = out("entities pylon-world");
        assertTrue(board.contains("MOST WANTED") && board.contains("No active bounties") && board.contains("• Pylon Wars began"));
        for (String key : new String[] {"combat.preparation-minutes", "combat.newbie-protection-minutes", "bounties.same-victim-reward-cooldown-minutes"})
            plugin().getConfig().set(key, 0);
        plugin().getConfig().set("bounties.kill-streak-threshold", 2);
        run("alice hit bob 40", "alice hit bob 40");
        // The board text is not updated at the moment of the kill, only by its periodic task,
        // which the 200 ticks on the next line let run.
        assertFalse(out("entities pylon-world").contains("150 XP"), "refreshed on the timer");
        board = out("tick 200", "entities pylon-world");
        assertTrue(board.contains("alice [Red]  150 XP  x2") && board.contains("• alice became Wanted with a 150 XP bounty."));
        restart();
        run("join alice", "tp alice pylon-world 1003 65 1000");
        // After a restart the board entity only comes back when the timer runs, not as soon as
        // alice arrives.
        assertFalse(out("entities pylon-world").contains("MOST WANTED"));
        assertTrue(out("tick 200", "entities pylon-world").contains("MOST WANTED"));
        run("alice: /pw board remove");
        assertFalse(out("entities pylon-world").contains("MOST WANTED"));
        plugin().getConfig().set("wanted-board.enabled", false);
        assertTrue(out("alice: /pw board").contains("The Wanted Board is disabled"));
    }

    @Test
    void factionMembersShowTheirPrefixInTheTabListWhileInAFactionWorld() {
        startedGameWithTwoPlayers();
        run("pw assign alice red", "tick 2");
        Team red = Bukkit.getScoreboardManager().getMainScoreboard().getTeam("pw_red");
        assertTrue(red.hasEntry("alice"));
        assertEquals("[Red] alice", listName("alice"));
        run("tp alice world 0 65 0");
        assertFalse(red.hasEntry("alice"));
        assertEquals("alice", listName("alice"));
        run("pw assign bob red", "tick 2");
        // Removing bob from the team by hand mimics an outside change, which the periodic task
        // must undo within 40 ticks.
        red.removeEntry("bob");
        run("tick 40");
        assertTrue(red.hasEntry("bob"), "the refresh task puts members back");
    }

    private String listName(String player) {
        // Flattens the Adventure component to plain text so the prefix can be compared as a
        // string.
        return net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText().serialize(server.player(player).playerListName());
    }
}
