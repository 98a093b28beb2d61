/*
 * Checks the End gate, which refuses travel to pylon-world_the_end until enough active game time
 * has passed or an admin unlocks it, and portal routing between the core worlds. Tests move
 * players with tp and portal lines and detect teleports by lines starting "* player ->"; a refused
 * move prints no such line. Time is driven by pw end time and tick, and read back through
 * EndGateService.
 */
package at.solmerel.pylonwars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** J27 End gate, J28 portals from the core worlds. */
class WorldRoutingTest extends GameHarness {
    @Test
    void endGateRefusesTeleportsUntilAdminUnlocks() {
        startedGameWithTwoPlayers();
        String o = out("tp bob pylon-world_the_end 0 65 0");
        // 12h 0m is the 720 minutes of active time the gate waits for.
        has(o, "[bob] ◆ The End is still sealed. It unlocks after 12h 0m of active Pylon Wars time.");
        // No '* bob' line means the teleport did not happen.
        assertFalse(o.contains("* bob"), o);
        has(out("pw end unlock"), "[console] ◆ THE END HAS OPENED", "[bob] title: THE END HAS OPENED");
        has(out("tp bob pylon-world_the_end 0 65 0"), "* bob -> pylon-world_the_end 0.0 65.0 0.0");
    }

    @Test
    void activeMinutesWarnAndOpenButIdleMinutesDoNotCount() {
        startedGameWithTwoPlayers();
        run("pw end time 714");
        // 1200 ticks are one minute at 20 ticks a second, taking 714 to 715 active minutes, five
        // short of 720, which gives the warning.
        has(out("tick 1200"), "[console] ◆ The End awakens in 5 minutes.", "[bob] title: THE END IS AWAKENING / 5 minutes remain");
        // With both players moved to world, the next minute passes while neither is in
        // pylon-world.
        run("pw end time 719", "tp alice world 0 65 0", "tp bob world 0 65 0", "tick 1200");
        // Still 719 × 60 = 43,140 seconds: the idle minute was not counted.
        assertEquals(719 * 60, plugin().getEndGateService().getActiveSeconds());
        // Once bob is back in pylon-world, one more minute reaches 720 and the gate opens.
        has(out("tp bob pylon-world 0 65 0", "tick 1200"), "[console] ◆ THE END HAS OPENED");
    }

    @Test
    void liftingForcedUnlockSealsAndRearmsTheAnnouncement() {
        startedGameWithTwoPlayers();
        run("pw end unlock");
        has(out("pw end lock", "pw end status"), "End Gate: sealed");
        // The opening announcement prints again, so locking re-arms it.
        has(out("pw end unlock"), "THE END HAS OPENED");
    }

    @Test
    void netherPortalsScaleAndEndPortalsRespectTheGate() {
        startedGameWithTwoPlayers();
        // Entering the nether divides x and z by 8 (800, -160 to 100, -20) and keeps y.
        has(out("tp bob pylon-world 800 70 -160", "bob portal nether"), "* bob -> pylon-world_nether 100.0 70.0 -20.0");
        // Leaving multiplies x and z by 8 (10, -3 to 80, -24), and y 300 is unchanged.
        has(out("tp bob pylon-world_nether 10 300 -3", "bob portal nether"), "* bob -> pylon-world 80.0 300.0 -24.0");
        String o = out("bob portal end");
        has(o, "[bob] The End is still sealed. 12h 0m");
        assertFalse(o.contains("* bob"), o);
    }

    @Test
    void netherHeightIsClampedAndEndExitPrefersCoreBedThenFactionSpawn() {
        startedGameWithTwoPlayers();
        // x and z of 16 divide to 2, but a y of -63 comes out as -56.
        has(out("tp bob pylon-world 16 -63 16", "bob portal nether"), "* bob -> pylon-world_nether 2.0 -56.0 2.0");
        run("pw end unlock", "give alice RED_BED", "give bob RED_BED", "tp alice world 5 65 5", "alice place RED_BED 5 65 5",
                "alice use hand 5 65 5", "tp bob pylon-world 5 65 5", "bob place RED_BED 5 65 5", "bob use hand 5 65 5",
                "tp alice pylon-world_the_end 100 50 0", "tp bob pylon-world_the_end 100 50 0");
        // alice's bed in world does not become her End exit, so she goes to her faction spawn;
        // bob's bed in pylon-world is used, at 5 65 5.
        has(out("alice portal end", "bob portal end"), spawnOf("alice"), "* bob -> pylon-world 5.0 65.0 5.0");
    }
}
