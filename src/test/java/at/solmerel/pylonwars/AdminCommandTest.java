/*
 * Drives the admin /pw subcommands against a running test server and checks their replies and side
 * effects. The tests cover status output, pylon handling (give, protect, XP, points, repair,
 * remove), assigning players and leaders, the world list, the season timers, shrines, boards and
 * landmarks, tab completion, and the two world modes. Each test starts a game with two players,
 * then feeds commands and compares the printed output or the state read back from the plugin's
 * services and config.
 */
package at.solmerel.pylonwars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** J22: the admin /pylonwars (/pw) subcommands and their tab completion; world whitelist and blacklist. */
class AdminCommandTest extends ServerTest {


    @Test
    void statusAndPylonAdministration() {
        startedGameWithTwoPlayers();
        String f = faction("alice");
        // On a fresh game the status shows the default whitelist mode, no pylons, and alice's
        // faction with one member, no leader and no placed city.
        has(out("pw status"), "Game: RUNNING", "World mode: WHITELIST", "Pylons: 0", "| members 1 | leader - | city unplaced");
        // bob lacks the admin permission, so the same command is refused.
        has(out("bob: /pw status"), "You do not have permission.");
        // alice is moved next to the spot first, so the pylon item she receives can be placed
        // there.
        has(out("tp alice pylon-world 0 65 0", "pw givepylon alice main", "pw leader set alice"), "Pylon item given.", "[alice] ★ alice is now City Leader.");
        run("alice place BEACON 0 65 0");
        // Placing the beacon creates pylon #1 as the city, now at level 1 and led by alice.
        has(out("pw status"), "| leader alice | city L1 #1");
        // A 30-hour protection is listed with its day count, 1d.
        has(out("pw protect 1 30", "pw pylons"), "Protection set to 30 hours from now.", "#1 MAIN " + f + " @ pylon-world 0,65,0 L1 protected=1d ");
        has(out("pw xp " + f + " 1000", "pw points " + f + " -5"), "Added 1000 crystal XP", "upgrade points by -5.");
        // 1000 XP brings one upgrade point, and the -5 change leaves 0 rather than -4.
        assertEquals(0, plugin().getPylonService().getPylon(1).upgradePoints());
        has(out("pw xp " + f + " 0"), "Amount must be greater than 0.");
        // bob's faction has placed no pylon, so there is nothing to give XP to.
        has(out("pw xp " + faction("bob") + " 5"), "That faction has no City Crystal yet.");
        server.world("pylon-world").getBlockAt(0, 65, 0).setType(Material.AIR);
        // After the beacon block is cleared, repair puts the BEACON back.
        has(out("pw repair", "block pylon-world 0 65 0"), "Pylon blocks/visuals repaired.", "BEACON");
        has(out("pw remove 1", "block pylon-world 0 65 0"), "Removed pylon #1.", "AIR");
        // Removing the pylon also clears the block and the entity tagged with its id.
        assertFalse(out("entities pylon-world").contains("pylonwars:1"));
        // A second removal of the same id and a non-numeric id give different errors.
        has(out("pw remove 1", "pw remove x"), "Unknown pylon ID.", "Invalid pylon ID.");
    }

    @Test
    void assignmentLeaderAndWorlds() {
        startedGameWithTwoPlayers();
        String f = faction("alice");
        // Two ticks let the assignment teleport bob into pylon-world.
        has(out("pw assign bob " + f, "tick 2"), "Assigned bob to", "[bob] ◆ An admin assigned you to", "* bob -> pylon-world");
        assertEquals(f, faction("bob"));
        // An unknown faction name is rejected with the same message as an unknown player.
        has(out("pw assign bob nowhere"), "Unknown online player or faction.");
        has(out("pw leader set bob"), "[alice] ★ bob is now City Leader.");
        has(out("pw unassign bob"), "Unassigned bob.", "[bob] ◆ An admin removed your Pylon Wars faction assignment.");
        assertNull(plugin().getFactionService().getFaction(server.player("bob")));
        // Unassigning the leader also clears the faction's leader.
        assertNull(plugin().getFactionService().getLeaderId(f));
        has(out("pw leader set bob"), "Player has no faction.");
        has(out("alice: /pw setstart " + f), "Set the pre-pylon start");
        // setstart stores the command sender's own position as the start location.
        assertEquals(server.player("alice").getLocation().getX(), plugin().getDatabase().getStartLocation(f).x());
        has(out("pw worlds"), "✓ pylon-world", "Assignment worlds: pylon-world");
        // Lobby and lobby name one entry, so adding both leaves a single lower-case world.
        has(out("pw world add Lobby", "pw world add lobby", "pw worlds"), "Updated Pylon Wars worlds.", "• lobby");
        assertEquals(1, plugin().getConfig().getStringList("worlds.list").size());
        run("pw world remove LOBBY");
        // Removal ignores case as well, so LOBBY empties the list.
        assertTrue(plugin().getConfig().getStringList("worlds.list").isEmpty());
    }

    @Test
    void seasonShrinesBoardsAndLandmarks() {
        startedGameWithTwoPlayers();
        has(out("pw end status"), "End Gate: sealed");
        // A time of 90 minutes plus an added 30 gives 120 minutes.
        has(out("pw end time 90", "pw end add 30", "pw end status"), "Active season time: 120 minutes");
        has(out("pw end unlock", "pw end status"), "End Gate: unlocked");
        has(out("pw end lock", "pw end status"), "End Gate: sealed");
        has(out("pw prep"), "Preparation time remaining: ");
        // The reset restores a preparation timer of one full day.
        has(out("pw prep reset"), "Preparation timer reset to 1d 00h 00m 00s.");
        has(out("pw siege cancel 1"), "No siege on that pylon.");
        has(out("pw shrine list"), "No shrines registered.");
        // The teleport's pitch of 90 looks straight down, so the shrine is registered on the grass
        // block below, at y 64, and its id is stored in lower case.
        has(out("tp alice pylon-world 0 65 0 0 90", "alice: /pw shrine add Old-Well", "pw shrine list"), "Registered Ancient Shrine 'Old-Well' on GRASS_BLOCK.", "old-well @ pylon-world 0,64,0");
        has(out("pw shrine remove old-well", "pw shrine remove old-well"), "Shrine removed.", "Unknown shrine.");
        // The console has no position, so the board cannot be placed from it.
        has(out("pw board"), "Use this command in-game.");
        // The board shows up as a text display entity in the world.
        has(out("alice: /pw board", "entities pylon-world"), "Wanted Board placed here.", "TEXT_DISPLAY");
        has(out("alice: /pw landmark add tower Old Tower", "pw landmark list"), "Landmark registered: Old Tower", "tower — Old Tower @ pylon-world 0,65,0");
    }

    @Test
    void tabCompletion() {
        startedGameWithTwoPlayers();
        // The first argument completes to the full subcommand list, in this order.
        has(out("tab alice /pw "), "status, reload, worlds, world, assign, unassign, leader, election, givepylon, pylons, repair, remove, protect, xp, points, setstart, prep, end, siege, shrine, board, landmark");
        has(out("tab alice /pw givepylon b"), "bob");
        has(out("tab alice /pw givepylon bob "), "main, outpost");
        // Faction names complete after a player name.
        has(out("tab alice /pw assign bob "), "red, blue");
        has(out("tab alice /pw end l"), "lock");
        // The long command name completes the same way as the /pw alias.
        has(out("tab alice /pylonwars election resolve b"), "blue");
        // bob gets no completions because he lacks the admin permission.
        assertTrue(out("tab bob /pw ").isBlank());
    }

    @Test
    void worldWhitelistAndBlacklist() {
        startedGameWithTwoPlayers();
        run("tp bob world 0 65 0");
        // "world" is not in the whitelist yet, so /f spawn is refused there.
        has(out("bob: /f spawn"), "only available while you are in the faction world set");
        // Adding "world" to the whitelist lets the same command start its countdown.
        has(out("pw world add world", "bob: /f spawn"), "Teleporting in 10 seconds");
        plugin().getConfig().set("worlds.mode", "BLACKLIST");
        plugin().saveConfig();
        // The mode switch is written to the config, and it only shows after the reload.
        has(out("pw reload", "pw status"), "World mode: BLACKLIST");
        // In blacklist mode the listed "world" is excluded again.
        has(out("tp bob world 1 65 0", "bob: /f spawn"), "only available while you are in the faction world set");
        // every world but the listed ones is a faction world, the primary world among them
        has(out("tp alice pylon-world 0 65 0", "alice: /f spawn"), "Teleporting in 10 seconds");
    }
}
