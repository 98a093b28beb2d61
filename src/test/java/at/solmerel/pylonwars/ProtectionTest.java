/*
 * Tests territory protection and the pylon-protection and preparation clocks around alice's City
 * Crystal at 0 65 0, with bob as the enemy. Player actions go through the simulated command
 * helpers, while world events such as explosions, pistons, fluids and fire are fired straight into
 * the plugin manager and judged by whether the plugin cancelled them or trimmed their block list.
 * The clock tests write pause timestamps into the plugin's state table to stand still or move
 * time, then read the protection text and stored deadlines back.
 */
package at.solmerel.pylonwars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.solmerel.pylonwars.service.DatabaseService;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockIgniteEvent.IgniteCause;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.junit.jupiter.api.Test;

/** J15 territory protection, J16 the protection and preparation clocks; alice's City Crystal stands at 0 65 0 (radius 100, core 25). */
class ProtectionTest extends ServerTest {
    /**
     * State keys under which the plugin stores when each clock was paused; 0 means not paused.
     */
    private static final String PYLON_PAUSE = "pylon_protection_pause_started_at", PREP_PAUSE = "preparation_pause_started_at";
    private static final long HOUR = 3_600_000L;

    private void crystal() {
        startedGameWithTwoPlayers();
        run("tp alice pylon-world 0 65 0", "tp bob pylon-world 40 65 0", "pw leader set alice", "alice place BEACON 0 65 0");
    }



    /**
     * All test blocks lie on z 0, so a block's x is also its distance from the crystal.
     */
    private Block at(int x, int y) {
        return server.world("pylon-world").getBlockAt(x, y, 0);
    }

    private boolean cancelled(Event event) {
        // Bukkit runs the registered listeners inside callEvent, so the cancel flag can be read
        // right after it returns.
        server.getPluginManager().callEvent(event);
        return ((Cancellable) event).isCancelled();
    }

    /** The x of the blocks an explosion by the given player (null: nobody) may still destroy. */
    private List<Integer> explode(String by) {
        // A mutable copy is needed because listeners remove protected blocks from the list, and a
        // List.of list would throw. The four x values are the crystal, inside the core of 25,
        // inside the radius of 100 but outside the core, and outside the territory.
        List<Block> blocks = new ArrayList<>(List.of(at(0, 65), at(10, 64), at(50, 64), at(150, 64)));
        // A null player stands for an explosion without a source (BlockExplodeEvent), while a name
        // makes it that player's EntityExplodeEvent.
        server.getPluginManager().callEvent(by == null ? new BlockExplodeEvent(at(300, 64), blocks) : new EntityExplodeEvent(server.player(by), blocks));
        return blocks.stream().map(Block::getX).toList();
    }

    @Test
    void enemiesCannotTouchTerritory() {
        crystal();
        run("give alice CHEST", "give bob STONE", "alice place CHEST 5 65 5");
        has(out("bob break 10 64 10"), "You cannot modify enemy territory.");
        has(out("bob place STONE 10 65 10"), "You cannot build in enemy territory.");
        has(out("bob use hand 5 65 5"), "Enemy storage is protected inside this territory.");
        assertTrue(cancelled(new PlayerBucketEmptyEvent(server.player("bob"), at(10, 65), Material.LAVA_BUCKET)));
        assertFalse(cancelled(new PlayerBucketEmptyEvent(server.player("alice"), at(10, 65), Material.LAVA_BUCKET)));
        has(out("alice break 0 65 0"), "Pylons cannot be mined.");
        run("alice break 10 64 10", "tp bob pylon-world 150 65 0", "bob break 150 64 0");
        has(out("block pylon-world 10 64 10", "block pylon-world 150 64 0", "block pylon-world 10 65 10", "block pylon-world 0 65 0", "block pylon-world 5 65 5"),
                "10 64 10: AIR", "150 64 0: AIR", "10 65 10: AIR", "0 65 0: BEACON", "5 65 5: CHEST");
    }

    @Test
    void explosionModes() {
        crystal();
        // By default only block 150, outside the territory, survives an explosion from nobody or
        // an enemy.
        assertEquals(List.of(150), explode(null));
        assertEquals(List.of(150), explode("bob"));
        // The owner's own explosives may break territory blocks but never the crystal at x 0.
        assertEquals(List.of(10, 50, 150), explode("alice"));
        config("territory.allow-own-explosives", false);
        assertEquals(List.of(150), explode("alice"));
        config("territory.explosion-protection", "CORE");
        // CORE mode only guards the core, so bob can now break block 50.
        assertEquals(List.of(50, 150), explode("bob"));
        config("territory.explosion-protection", "OFF");
        // OFF guards nothing but the crystal itself.
        assertEquals(List.of(10, 50, 150), explode(null));
    }

    @Test
    void pistonsFluidsAndFireAtTerritoryBorders() {
        crystal();
        // x 100 is the last block inside the territory, x 101 the first outside
        assertTrue(cancelled(new BlockPistonExtendEvent(at(102, 65), List.of(at(101, 65)), BlockFace.WEST)));
        assertFalse(cancelled(new BlockPistonExtendEvent(at(103, 65), List.of(at(102, 65)), BlockFace.EAST)));
        assertTrue(cancelled(new BlockPistonRetractEvent(at(102, 65), List.of(at(100, 65)), BlockFace.EAST)));
        assertFalse(cancelled(new BlockPistonExtendEvent(at(90, 65), List.of(at(91, 65)), BlockFace.EAST)));
        // Fluid may not flow from outside into the territory, but it may flow out or within.
        assertTrue(cancelled(new BlockFromToEvent(at(101, 65), at(100, 65))));
        assertFalse(cancelled(new BlockFromToEvent(at(100, 65), at(101, 65))));
        assertFalse(cancelled(new BlockFromToEvent(at(99, 65), at(100, 65))));
        // Fire spreading from inside and fireballs from outside are both refused at the border
        // block.
        assertTrue(cancelled(new BlockIgniteEvent(at(100, 65), IgniteCause.SPREAD, null, at(99, 65))));
        assertFalse(cancelled(new BlockIgniteEvent(at(101, 65), IgniteCause.SPREAD, null, at(102, 65))));
        assertTrue(cancelled(new BlockIgniteEvent(at(100, 65), IgniteCause.FIREBALL, null, at(101, 65))));
        assertFalse(cancelled(new BlockIgniteEvent(at(100, 65), IgniteCause.FIREBALL, null, at(99, 65))));
        // Inside the territory an enemy may not light fire, the owner may, and blocks do not burn.
        assertTrue(cancelled(new BlockIgniteEvent(at(50, 65), IgniteCause.FLINT_AND_STEEL, server.player("bob"), null)));
        assertFalse(cancelled(new BlockIgniteEvent(at(50, 65), IgniteCause.FLINT_AND_STEEL, server.player("alice"), null)));
        assertTrue(cancelled(new BlockBurnEvent(at(50, 65))));
        config("territory.enemy-build-in-territory", true);
        // With enemy building allowed, inflow and burning are no longer blocked, but a piston
        // pushing the crystal is still refused.
        assertFalse(cancelled(new BlockFromToEvent(at(101, 65), at(100, 65))));
        assertFalse(cancelled(new BlockBurnEvent(at(50, 65))));
        assertTrue(cancelled(new BlockPistonExtendEvent(at(2, 65), List.of(at(1, 65), at(0, 65)), BlockFace.WEST)));
    }

    @Test
    void protectionTextOnAFrozenClock() {
        crystal();
        DatabaseService db = plugin().getDatabase();
        // The pause marker freezes the clock at one hour after the epoch, so remaining time is
        // counted from there.
        db.setStateLong(PYLON_PAUSE, HOUR);
        has(out("pw protect 1 26", "pw pylons"), "protected=1d 2h");
        long until = plugin().getPylonService().getPylon(1).protectedUntil();
        // 26 hours are added to the frozen clock at 1 hour, so the deadline is 27 hours.
        assertEquals(27 * HOUR, until);
        db.setStateLong(PYLON_PAUSE, until - 90 * 60_000L);
        // With the frozen clock 90 minutes before the deadline the text is 1h 30m; with 30 seconds
        // left it still shows 1m.
        has(out("pw pylons"), "protected=1h 30m");
        db.setStateLong(PYLON_PAUSE, until - 30_000L);
        has(out("pw pylons"), "protected=1m");
        has(out("pw protect 1 0", "pw pylons"), "protected=none");
    }

    @Test
    void clocksPauseWhileNobodyIsInAFactionWorldAndResume() {
        crystal();
        DatabaseService db = plugin().getDatabase();
        long until = plugin().getPylonService().getPylon(1).protectedUntil(), season = db.getStateLong("season_started_at", 0L);
        // bob places his crystal as pylon 2, then both players leave the faction worlds, which
        // should start both pauses on the next tick.
        run("pw leader set bob", "tp bob pylon-world 300 65 0", "bob place BEACON 300 65 0", "tp alice world 0 65 0", "tp bob world 0 65 0", "tick 1");
        long pylonPause = db.getStateLong(PYLON_PAUSE, 0L), prepPause = db.getStateLong(PREP_PAUSE, 0L);
        assertTrue(pylonPause > 0 && prepPause > 0);
        // an hour passes while paused; bob's protection, set now, starts and ends at the pause
        db.setStateLong(PYLON_PAUSE, pylonPause - HOUR);
        db.setStateLong(PREP_PAUSE, prepPause - HOUR);
        // Set while paused, so pylon 2's deadline is taken from the backdated pause start.
        run("pw protect 2 0");
        // alice's return ends both pauses, clearing the markers and pushing deadlines and the
        // season start forward by the paused time.
        run("tp alice pylon-world 0 65 5", "tick 1");
        assertEquals(0L, db.getStateLong(PYLON_PAUSE, 0L));
        assertEquals(0L, db.getStateLong(PREP_PAUSE, 0L));
        long shifted = plugin().getPylonService().getPylon(1).protectedUntil() - until;
        // The lower bound is the backdated hour; the extra minute allows for real time passing
        // during the test.
        assertTrue(shifted >= HOUR && shifted < HOUR + 60_000L, "shift " + shifted);
        assertEquals(pylonPause - HOUR, plugin().getPylonService().getPylon(2).protectedUntil());
        long moved = db.getStateLong("season_started_at", 0L) - season;
        assertTrue(moved >= HOUR && moved < HOUR + 60_000L, "moved " + moved);
        config("timers.pause-when-no-pylon-players", false);
        run("tp alice world 0 65 0", "tick 1");
        // With pausing turned off, leaving the worlds no longer records a pause.
        assertEquals(0L, db.getStateLong(PYLON_PAUSE, 0L));
    }
}
