/*
 * Checks landmark discovery, enemy-territory discovery for /factionmap, intrusion alerts, the
 * territory aura and chronicle trimming by moving players across borders and reading the printed
 * lines or the database chronicle. city() builds the shared scene: Red gets alice as leader and a
 * City Crystal placed as a BEACON at 1000 65 1000, while bob of Blue waits 200 blocks east.
 * upgrade() grants points and then clicks a menu slot, so levels bought in separate calls stack.
 */
package at.solmerel.pylonwars;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** Landmarks, intelligence and /factionmap, intrusion alerts, the civilization aura, chronicle trimming (J34-J37). */
class DiscoveryTest extends ServerTest {
    /** alice leads Red with a City Crystal at 1000 65 1000 (radius 100); bob (Blue) waits outside at 1200. */
    private void city() {
        startedGameWithTwoPlayers();
        run("pw assign alice red", "pw assign bob blue", "tick 2", "pw leader set alice",
                "tp alice pylon-world 1003 65 1000", "alice place BEACON 1000 65 1000", "tp bob pylon-world 1200 65 1000");
    }

    /** alice buys an upgrade (menu slot) the given number of times. */
    private void upgrade(int slot, int times) {
        // Grants exactly as many points as clicks that follow; the menu is opened once and every
        // click buys one step of the upgrade in that slot.
        run("pw points red " + times, "alice: /pylon menu");
        for (int i = 0; i < times; i++) run("alice click " + slot);
    }

    @Test
    void landmarkIsDiscoveredOnceByTheFirstFactionPlayerNearIt() {
        city();
        run("join carol", "tp alice pylon-world 500 65 500", "tp carol pylon-world 500 65 600", "tp bob pylon-world 500 65 600");
        assertTrue(out("alice: /pw landmark add obelisk Old Obelisk").contains("Landmark registered: Old Obelisk"));
        // carol has no faction, so even standing 1 block from the landmark discovers nothing.
        assertFalse(out("carol move 500 65 501").contains("MILESTONE"), "players without a faction discover nothing");
        assertFalse(out("bob move 500 65 533").contains("MILESTONE"), "33 blocks is outside the 32 block radius");
        // Measured from 500 65 500, 33 blocks fails and 32 succeeds, so the 32-block radius is
        // inclusive.
        assertTrue(out("bob move 500 65 532").contains("[alice] ◆ SERVER MILESTONE — bob [Blue] discovered Old Obelisk"));
        // Discovery happens once for the whole server, so alice's later approach prints no second
        // milestone.
        assertFalse(out("alice move 500 65 501").contains("MILESTONE"));
        assertEquals("milestone:landmark:obelisk", plugin().getDatabase().getChronicle(1).getFirst().eventKey());
    }

    @Test
    void chronicleKeepsTheNewestEntriesButNeverFewerThan25() {
        city();
        plugin().getConfig().set("chronicle.max-entries", 10);
        run("tp alice pylon-world 500 65 500");
        // Registers lm00 through lm29, all at 500 65 500, so a single move discovers all 30 and
        // writes 30 chronicle entries.
        for (int i = 0; i < 30; i++) run("alice: /pw landmark add lm" + (i < 10 ? "0" : "") + i + " Spot " + i);
        run("alice move 500 65 501");
        var all = plugin().getDatabase().getChronicle(100);
        // max-entries is 10 but the floor of 25 applies, so the 30 entries are trimmed to the
        // newest 25, running from Spot 29 down to Spot 5.
        assertEquals(25, all.size());
        assertTrue(all.getFirst().message().endsWith("discovered Spot 29"));
        assertTrue(all.getLast().message().endsWith("discovered Spot 5"));
        // 21 returned lines are the 20 newest entries plus one further line.
        assertEquals(21, run("alice: /history").size(), "/history shows the newest 20");
    }

    @Test
    void enteringEnemyTerritoryDiscoversThatFactionForTheFactionMap() {
        city();
        assertTrue(out("bob: /factionmap").contains("No enemy civilization has been discovered yet."));
        // alice crossing into her own territory never counts as a discovery.
        assertFalse(out("alice move 1200 65 1000", "alice move 1050 65 1000").contains("discovered"), "own territory");
        String entered = out("bob move 1050 65 1000");
        // The discovery notice goes only to the discoverer; Red's members are not told.
        assertTrue(entered.contains("[bob] ◆ bob discovered Red. See /factionmap."));
        assertFalse(entered.contains("[alice] ◆ bob discovered"));
        assertTrue(out("bob: /factionmap").contains("[bob] Red — known city near 1000, 1000 in pylon-world"));
        // Leaving and entering again does not repeat a discovery that has already been made.
        assertFalse(out("bob move 1200 65 1000", "bob move 1050 65 1000").contains("discovered"), "only once");
    }

    @Test
    void intrudersAlertTheOwnersWithDetailPerDetectionLevel() {
        city();
        assertFalse(out("bob move 1050 65 1000").contains("intruder"), "Detection 0 gives no alert");
        upgrade(10, 1);
        // bob first steps out to 1200 so the next move counts as a fresh entry. At level 1 the
        // alert reaches alice only and carries no details.
        String one = out("bob move 1200 65 1000", "bob move 1050 65 1000");
        assertTrue(one.contains("[alice] ⚠ An intruder entered your territory."));
        assertFalse(one.contains("[bob] ⚠"));
        // Moving while already inside the territory is not a new entry, so no alert is sent.
        assertFalse(out("bob move 1040 65 1000").contains("intruder"), "moving inside the territory");
        upgrade(10, 3);
        // After four clicks in total the alert adds the direction, the name and the distance: 1050
        // is 50 blocks east of 1000.
        assertTrue(out("bob move 1200 65 1000", "bob move 1050 65 1000")
                .contains("[alice] ⚠ An intruder entered your territory from the E: bob, about 50 blocks from the pylon."));
        // The outpost at 1300 65 1000 has no detection level of its own. bob moves from z 1200 to
        // 1050, which is 50 blocks on the south side, since z grows southward.
        run("alice: /pw givepylon alice outpost", "tp alice pylon-world 1303 65 1000", "alice place BEACON 1300 65 1000",
                "tp bob pylon-world 1300 65 1200");
        assertTrue(out("bob move 1300 65 1050").contains("from the S: bob, about 50 blocks"), "outposts use the City Crystal's level");
        // Members of the owning faction never trigger alerts, even when they enter from outside.
        assertFalse(out("alice move 1200 65 1000", "alice move 1050 65 1000").contains("intruder"), "own members");
    }

    @Test
    void auraBuffsMembersInOwnTerritoryAndRegeneratesOnlyTheLeader() {
        city();
        run("join carol", "carol: /pylon join", "tick 2", "pw assign carol red", "tick 2",
                "tp carol pylon-world 1010 65 1000", "tp bob pylon-world 1020 65 1000");
        // Three levels of the aura upgrade in slot 12, after which 100 ticks give the aura time to
        // apply.
        upgrade(12, 3);
        run("tick 100");
        // The order is speed, haste, regeneration. Only the leader gets regeneration, carol gets
        // the buffs without it, and bob gets nothing although he stands inside the territory.
        assertEquals(List.of(true, true, true), effects("alice"));
        assertEquals(List.of(true, true, false), effects("carol"));
        assertEquals(List.of(false, false, false), effects("bob"));
    }

    /**
     * Reads SPEED, HASTE and REGENERATION in a fixed order so the result can be compared with a
     * List.of literal.
     */
    private List<Boolean> effects(String name) {
        var player = server.player(name);
        return List.of(player.hasPotionEffect(PotionEffectType.SPEED), player.hasPotionEffect(PotionEffectType.HASTE),
                player.hasPotionEffect(PotionEffectType.REGENERATION));
    }
}
