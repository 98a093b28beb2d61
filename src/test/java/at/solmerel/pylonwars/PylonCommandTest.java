/*
 * Tests the /pylon command: start, join, leave, status and the admin subcommands, along with tab
 * completion. game() builds a running game with op alice in Red and bob joining from a known
 * overworld spot, so leave can be checked against his remembered location. Assertions combine
 * command output with the database, the faction and pylon services, and inventory counts from the
 * live Bukkit players.
 */
package at.solmerel.pylonwars;

import static org.junit.jupiter.api.Assertions.*;

import at.solmerel.pylonwars.model.Faction;
import at.solmerel.pylonwars.model.PylonType;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.WorldCreator;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** J4-J8: /pylon start, join, leave, status and the admin subcommands. */
class PylonCommandTest extends ServerTest {
    private Player p(String name) {
        return Bukkit.getPlayerExact(name);
    }


    private int count(String name, Material material) {
        // Sums the amounts over all slots, skipping empty (null) ones, so split stacks count
        // together.
        return Arrays.stream(p(name).getInventory().getContents())
                .filter(s -> s != null && s.getType() == material).mapToInt(s -> s.getAmount()).sum();
    }


    /** alice (op, red, in pylon-world) and bob joining from world 10 70 -5 (blue). */
    private void game() {
        // bob stands at 10 70 -5 in world before joining, so that spot is stored as his return
        // location.
        run("join alice", "op alice", "alice: /pylon start", "alice: /pylon assign alice red", "join bob",
                "tp bob world 10 70 -5", "bob: /pylon join", "tick 1");
    }

    @Test
    void startCreatesWorldsAndBeginsTheSeason() {
        // The first start, before op, must be refused; the second succeeds.
        String o = out("join alice", "alice: /pylon start", "op alice", "alice: /pylon start", "tick 1");
        assertTrue(o.contains("Only an admin can start Pylon Wars."));
        assertTrue(o.contains("Pylon Wars started. Worlds are ready."));
        // The starter is moved to the block centre of 0 65 0 in the new world.
        assertTrue(o.contains("* alice -> pylon-world 0.5 65.0 0.5"));
        for (String world : List.of("pylon-world", "pylon-world_nether", "pylon-world_the_end"))
            assertNotNull(server.world(world), world);
        assertNotNull(plugin().getDatabase().getStartLocation("red"));
        assertNotNull(plugin().getDatabase().getStartLocation("blue"));
        assertTrue(plugin().getCombatService().isServerGraceActive());
        assertFalse(plugin().getEndGateService().isUnlocked());
        assertEquals("season_start", plugin().getDatabase().getChronicle(5).getFirst().eventKey());
        assertTrue(out("alice: /pylon start").contains("already running"));
    }

    @Test
    void joinAssignsBalancedFactionsAndGivesStarterItemsOnce() {
        assertTrue(out("join bob", "bob: /pylon join").contains("has not started yet"));
        run("join alice", "op alice", "alice: /pylon start", "join carol", "join dave");
        String o = out("bob: /pylon join", "tick 1");
        assertTrue(o.contains("[bob] ◆ You have been assigned to"));
        assertTrue(o.contains("* bob -> pylon-world"));
        assertTrue(o.contains("You received the Pylon Wars guide"));
        assertTrue(o.contains("You received your Faction Compass"));
        run("alice: /pylon join", "tick 1");
        assertNotEquals(faction("bob"), faction("alice"));
        // Four players joined one by one give two members in each faction.
        run("carol: /pylon join", "dave: /pylon join", "tick 1");
        assertEquals(2, plugin().getDatabase().countMembers("red"));
        assertEquals(2, plugin().getDatabase().countMembers("blue"));
        assertTrue(out("bob: /pylon join").contains("already inside Pylon Wars"));
        // Joining again is refused, so the guide book and compass are not handed out twice.
        assertEquals(1, count("bob", Material.WRITTEN_BOOK));
        assertEquals(1, count("bob", Material.COMPASS));
        Location spawn = plugin().getPylonService().getFactionSpawn(plugin().getFactionService().getFaction(faction("bob")));
        // Only x and z are compared, so the height at which bob lands is not checked.
        assertEquals(spawn.getX(), p("bob").getLocation().getX());
        assertEquals(spawn.getZ(), p("bob").getLocation().getZ());
    }

    @Test
    void leaveReturnsToTheRememberedLocationAndClearsFactionAndItems() {
        game();
        run("pw leader set bob");
        String o = out("bob: /pylon leave", "tick 1");
        assertTrue(o.contains("Leaving Pylon Wars..."));
        assertTrue(o.contains("* bob -> world 10.0 70.0 -5.0"));
        assertTrue(o.contains("You left Pylon Wars."));
        assertNull(faction("bob"));
        // Leaving also removes the leader of blue, since bob was made its leader just before.
        assertNull(plugin().getFactionService().getLeaderId("blue"));
        assertEquals(0, count("bob", Material.WRITTEN_BOOK));
        assertEquals(0, count("bob", Material.COMPASS));
        assertTrue(out("bob: /pylon leave").contains("You are not assigned to a Pylon Wars faction."));
    }

    @Test
    void leaveFallsBackToLobbyThenFirstOtherWorldAndIsRefusedWhenTaggedOrNowhereToGo() {
        game();
        Bukkit.createWorld(new WorldCreator("lobby"));
        // With return-to-join off, leave sends the player to the configured lobby world.
        config("leave.return-to-join-location", false, "leave.lobby-world", "lobby");
        assertTrue(out("bob: /pylon leave", "tick 1").contains("* bob -> lobby 0.5 65.0 0.5"));
        run("bob: /pylon join", "tick 1");
        config("leave.lobby-world", "nowhere");
        // An unknown lobby name falls back to the first other world, here world.
        assertTrue(out("bob: /pylon leave", "tick 1").contains("* bob -> world 0.5 65.0 0.5"));
        run("bob: /pylon join", "tick 1");
        config("worlds.mode", "BLACKLIST", "worlds.auto-related-worlds", false);
        // With these world settings the test expects no non-Pylon world to be available, so
        // leaving is refused.
        assertTrue(out("bob: /pylon leave").contains("No non-Pylon lobby/return world is available."));
        config("combat.preparation-minutes", 0, "combat.newbie-protection-minutes", 0);
        // Zeroed grace timers let alice's hit tag bob, and a tagged player stays in blue.
        assertTrue(out("alice hit bob 1", "bob: /pylon leave").contains("You cannot leave while combat tagged"));
        assertEquals("blue", faction("bob"));
    }

    @Test
    void statusShowsGameFactionAndCity() {
        String o = out("join alice", "op alice", "alice: /pylon status");
        assertTrue(o.contains("Status: NOT STARTED"));
        assertTrue(o.contains("Start with /pylon start"));
        game();
        run("pw leader set alice", "alice place BEACON 0 65 0");
        o = out("alice: /pylon status");
        assertTrue(o.contains("◆ Pylon Wars " + plugin().getPluginMeta().getVersion()));
        assertTrue(o.contains("Status: RUNNING"));
        assertTrue(o.contains("World: pylon-world | Online: 2"));
        assertTrue(o.contains("Active time: 0m | End: "));
        // Either the full 24 hours or a second or so less, depending on how much time passed since
        // start.
        assertTrue(o.matches("(?s).*Preparation: (1d 00h 00m 00s|23h 59m \\d\\ds).*"), o);
        assertTrue(o.contains("Faction: Red"));
        // Spawn shows y 66, one block above the crystal at 65.
        assertTrue(o.contains("Faction spawn: pylon-world 0, 66, 0"));
        assertTrue(o.contains("City Crystal #1 | Level 1 | XP 0 | Radius 100"));
        assertTrue(o.contains("Detection 0 | Aura 0 | Ward 0 | Protection "));
        assertTrue(out("bob: /pylon status alice").contains("Only admins can inspect another player."));
        o = out("alice: /pylon status bob");
        assertTrue(o.contains("Player: bob | World: pylon-world"));
        assertTrue(o.contains("Faction: Blue"));
        assertTrue(o.contains("This faction has not placed its City Crystal yet."));
    }

    @Test
    void adminAssignLeaderUnassignAndPrepWithTabCompletion() {
        game();
        assertTrue(out("bob: /pylon assign alice blue").contains("[bob] You do not have permission."));
        String o = out("alice: /pylon assign bob red", "tick 1");
        assertTrue(o.contains("Assigned bob to Red."));
        assertTrue(o.contains("[bob] ◆ An admin assigned you to Red."));
        assertEquals("red", faction("bob"));
        o = out("alice: /pylon leader set bob");
        assertTrue(o.contains("Set bob as leader of Red."));
        assertTrue(o.contains("[bob] You are the City Leader. You received your City Crystal."));
        assertTrue(plugin().getPylonService().hasPylonItem(p("bob"), "red", PylonType.MAIN));
        run("alice: /pylon assign bob blue", "tick 1");
        // Moving the leader to another faction clears Red's leadership.
        assertNull(plugin().getFactionService().getLeaderId("red"), "leadership of the old faction is cleared");
        o = out("alice: /pylon unassign bob", "tick 1");
        assertTrue(o.contains("Unassigned bob."));
        assertNull(faction("bob"));
        assertTrue(out("alice: /pylon unassign bob").contains("bob has no faction assignment."));
        assertTrue(out("alice: /pylon prep").contains("Preparation time remaining: "));
        assertTrue(out("alice: /pylon prep reset").contains("Preparation timer reset to 1d 00h 00m 00s."));
        // The admin list includes start, assign, unassign, leader and prep; bob's list on the next
        // line lacks them.
        assertEquals(List.of("start, join, leave, status, assign, unassign, leader, prep, menu, contribute, challenge, egg"),
                run("tab alice /pylon "));
        assertEquals(List.of("join, leave, status, menu, contribute, challenge, egg"), run("tab bob /pylon "));
        assertEquals(List.of("set, alice, bob"), run("tab alice /pylon leader "));
        // Faction names are completed from the typed prefix, so r gives only red.
        assertEquals(List.of("red"), run("tab alice /pylon assign bob r"));
        assertEquals(List.of("reset"), run("tab alice /pylon prep r"));
    }
}
