/*
 * Checks through console lines how a leader places the faction's City Crystal and Frontier Pylons,
 * and how crystal XP raises level, territory radius and upgrade points. Every test starts from
 * crystal(), then reads results both from printed output and from the plug-in's PylonService,
 * FactionService and database. The asserted values fix the rules: a level 1 territory of 100
 * blocks, an outpost radius of 60, 1000 XP for level 2, 9000 XP for level 5, and radii of 140 and
 * 275 for levels 2 and 5.
 */
package at.solmerel.pylonwars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.solmerel.pylonwars.model.Pylon;
import org.junit.jupiter.api.Test;

/** J13 placing City Crystals and Frontier Pylons, J14 crystal XP and levels. */
class PylonPlacementTest extends ServerTest {
    /** alice leads her faction and places her City Crystal at 0 65 0 of pylon-world; bob is her enemy. */
    private String crystal() {
        startedGameWithTwoPlayers();
        // Returns the joined output of all four lines, so callers can check messages from the
        // leader change as well as from the placement.
        return out("tp alice pylon-world 0 65 0", "tp bob pylon-world 300 65 0", "pw leader set alice", "alice place BEACON 0 65 0");
    }


    private Pylon city(String player) {
        // The faction's main pylon, read from the service so tests can check level, points and
        // protection directly.
        return plugin().getPylonService().getMainPylon(faction(player));
    }


    @Test
    void leaderPlacesCityCrystalAndSpawnMovesThere() {
        has(crystal(), "[alice] You are the City Leader. You received your City Crystal.",
                "[alice] ◆ Your faction spawn moved to the City Crystal.", "[alice] ◆ alice established the City Crystal.");
        has(out("block pylon-world 0 65 0"), "BEACON");
        // The crystal appears as an END_CRYSTAL entity with a white banner, both tagged with the
        // pylon id 1 that pw pylons lists as #1.
        has(out("entities pylon-world"), "[pylonwars:1] END_CRYSTAL", "[pylonwars:banner:1] WHITE_BANNER");
        has(out("pw pylons"), "#1 MAIN " + faction("alice") + " @ pylon-world 0,65,0 L1 protected=");
        long left = city("alice").protectedUntil() - System.currentTimeMillis();
        // protectedUntil is a time in milliseconds: six hours is 21,600,000 ms, and the 60,000 ms
        // margin allows for time spent between placement and this check.
        assertTrue(left > 6 * 3_600_000L - 60_000L && left <= 6 * 3_600_000L, "left " + left);
        // After 200 ticks alice stands at 0.5 66.0 0.5, the centre of the block above the crystal
        // at 0,65,0.
        has(out("alice: /faction spawn", "tick 200"), "* alice -> pylon-world 0.5 66.0 0.5");
    }

    @Test
    void placementRulesAndTerritoryOverlap() {
        crystal();
        run("pw givepylon bob main", "pw givepylon alice outpost", "pw givepylon alice main");
        has(out("bob place BEACON 300 65 0"), "Only the faction leader can place pylons.");
        run("pw leader set bob");
        // mains (100 + 100) overlap 150 apart; the outpost (60 + 100) fits 170 away, blocks bob at 300, not at 340
        has(out("bob place BEACON 150 65 0"), "Pylon territories cannot overlap.");
        has(out("alice place BEACON 170 65 0"), "alice established a Frontier Pylon.");
        // 600 is clear of every territory (600 from the crystal, 430 from the outpost), so this
        // refusal comes from the one-City-Crystal rule alone.
        has(out("alice place BEACON 600 65 0"), "Your faction already has a City Crystal.");
        // Now the outpost blocks bob: 300 is 130 from it, below 60 + 100 = 160, although it is 300
        // from alice's crystal, clear of 200.
        has(out("bob place BEACON 300 65 0"), "Pylon territories cannot overlap.");
        run("tp bob world 0 65 0");
        has(out("bob place BEACON 0 65 5"), "Pylons can only be placed in active faction worlds.");
        // Each refused placement leaves AIR, so no beacon is left behind.
        has(out("block pylon-world 150 65 0", "block pylon-world 300 65 0", "block world 0 65 5"), "pylon-world 150 65 0: AIR", "pylon-world 300 65 0: AIR", "world 0 65 5: AIR");
        run("tp bob pylon-world 340 65 0");
        // 340 is 170 from the outpost and 340 from the crystal, clear of 160 and 200.
        has(out("bob place BEACON 340 65 0"), "bob established the City Crystal.");
        assertEquals(3, plugin().getPylonService().getPylons().size());
    }

    @Test
    void xpRaisesLevelRadiusAndPoints() {
        crystal();
        String f = faction("alice");
        // 999 XP stays below the level 2 threshold, so no level message is printed.
        assertFalse(out("pw xp " + f + " 999").contains("level"));
        // One more XP makes 1000, which reaches level 2 with one point; alice's faction and bob
        // both get an announcement.
        has(out("pw xp " + f + " 1"), "[alice] ◆ Your City Crystal reached level 2 and gained 1 upgrade point!",
                "[bob] ◆ " + plugin().getFactionService().getFaction(f).displayName() + " advanced its City Crystal to level 2!");
        has(out("alice: /faction info"), "City Crystal: Level 2, 140 block territory, 1000 XP");
        // The level-up is also written to the database chronicle as a pylon_level event.
        assertTrue(plugin().getDatabase().getChronicle(5).stream().anyMatch(e -> e.eventKey().equals("pylon_level")));
    }

    @Test
    void levelFromXpAndRadiusWithAscension() {
        crystal();
        String f = faction("alice");
        // 9000 XP reaches the last threshold at once (four levels, four points); more XP stays at level 5
        has(out("pw xp " + f + " 9000"), "reached level 5 and gained 4 upgrade points!");
        assertFalse(out("pw xp " + f + " 5000").contains("level"));
        assertEquals(5, city("alice").level());
        assertEquals(4, city("alice").upgradePoints());
        // 9000 + 5000 = 14000 XP is kept in full, while the radius stays at the level 5 value of
        // 275.
        has(out("alice: /faction info"), "Level 5, 275 block territory, 14000 XP");
        has(out("give alice DRAGON_EGG 1", "alice: /pylon egg", "alice click 11"), "Dragon Egg ascended your City Crystal");
        // Ascension adds 50 blocks (275 to 325) and one upgrade point (4 to 5), without changing
        // the level.
        has(out("alice: /faction info"), "Level 5, 325 block territory");
        assertEquals(5, city("alice").upgradePoints());
    }
}
