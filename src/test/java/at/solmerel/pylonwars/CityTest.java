/*
 * Plays out city scenarios on a test server with two factions, Red led by alice and Blue led by
 * bob, each owning one City Crystal. The tests cover menu upgrades and who may buy them, mission
 * contributions, the order of the siege checks, capture timing, siege wins on cities and outposts,
 * and the Dragon Egg choices. Assertions read pylon state from the pylon service by id, siege text
 * from the siege service, and inventories by counting materials.
 */
package at.solmerel.pylonwars;

import static org.junit.jupiter.api.Assertions.*;

import at.solmerel.pylonwars.model.Pylon;
import at.solmerel.pylonwars.model.PylonType;

import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** J9-J12: the pylon menu and upgrades, contributions, challenges and sieges, the Dragon Egg. */
class CityTest extends ServerTest {
    private Player p(String name) {
        return Bukkit.getPlayerExact(name);
    }

    /**
     * Sums the stack sizes of every slot holding the material. Empty slots are null and are
     * skipped.
     */
    private int count(String name, Material material) {
        return Arrays.stream(p(name).getInventory().getContents())
                .filter(s -> s != null && s.getType() == material).mapToInt(s -> s.getAmount()).sum();
    }

    private Pylon pylon(long id) {
        return plugin().getPylonService().getPylon(id);
    }

    /**
     * Gives the siege service's status text for the pylon, such as "Capture: 3/160s" or "No active
     * siege".
     */
    private String siege(long id) {
        return plugin().getSiegeService().status(pylon(id));
    }


    /** Red (alice, leader) has City Crystal #1 at 0 65 0 with alice beside it; Blue (bob, leader) #2 at 1000 65 0. */
    private void cities() {
        // bob joins through /pylon join and lands in blue. After a tick both players are made
        // leaders and the crystals are placed, becoming pylons #1 and #2.
        run("join alice", "op alice", "alice: /pylon start", "alice: /pylon assign alice red", "join bob",
                "bob: /pylon join", "tick 1", "pw leader set alice", "pw leader set bob",
                "alice place BEACON 0 65 0", "bob place BEACON 1000 65 0", "tp alice pylon-world 2 65 2");
    }

    /** carol joins red as a plain member next to the red City Crystal. */
    private void carol() {
        run("join carol", "alice: /pylon assign carol red", "tp carol pylon-world 3 65 3");
    }

    @Test
    void menuUpgradesNeedTheLeaderAndPoints() {
        cities();
        carol();
        // Slot 10 is detection, and with no points the purchase is refused.
        String o = out("alice: /pylon menu", "alice click 10", "alice inv");
        assertTrue(o.contains("Your pylon needs more upgrade points."));
        assertTrue(o.contains("Dragon Egg Ritual"));
        assertFalse(o.contains("Challenge Pylon"));
        run("pw points red 2");
        // Two points buy detection at slot 10 and ward at slot 14, leaving 0.
        o = out("alice: /pylon menu", "alice click 10", "alice click 14");
        assertTrue(o.contains("alice upgraded detection."));
        assertTrue(o.contains("alice upgraded ward."));
        assertEquals(1, pylon(1).detectionLevel());
        assertEquals(1, pylon(1).wardLevel());
        assertEquals(0, pylon(1).upgradePoints());
        run("pw points red 1");
        // carol is not the leader, so slot 12 changes nothing: aura stays 0 and the point remains.
        assertTrue(out("carol: /pylon menu", "carol click 12").contains("Only your faction leader can purchase pylon upgrades."));
        assertEquals(0, pylon(1).auraLevel());
        assertEquals(1, pylon(1).upgradePoints());
        // bob opens the menu by using the Red pylon, so he sees the challenge entry instead of the
        // egg ritual.
        o = out("tp bob pylon-world 4 65 0", "bob use hand 0 65 0", "bob inv");
        assertTrue(o.contains("Challenge Pylon"));
        assertFalse(o.contains("Dragon Egg Ritual"));
        // New crystals start protected, so the challenge from the menu is refused.
        assertTrue(out("bob click 13").contains("That pylon is protected for"));
        // At 30,30, carol is farther than 8 blocks from any pylon.
        assertTrue(out("tp carol pylon-world 30 65 30", "carol: /pylon menu").contains("Stand within 8 blocks of a pylon."));
    }

    @Test
    void contributionKeepsPartialProgressAndCompletesTheMission() {
        cities();
        run("give alice IRON_INGOT 40", "give alice DIAMOND 8");
        assertTrue(out("alice: /pylon contribute").contains("Contributed 40 mission items."));
        assertEquals(40, plugin().getDatabase().getMissionProgress(1, "iron-supply", "IRON_INGOT"));
        // The diamonds stay in the inventory because Diamond Tribute is not yet open at level 1.
        assertEquals(8, count("alice", Material.DIAMOND), "Diamond Tribute unlocks at level 2");
        run("give alice IRON_INGOT 30");
        String o = out("alice: /pylon contribute");
        // The mission needs 64 ingots in all. 40 are already in, so only 24 of the 30 are taken
        // and 6 stay behind.
        assertTrue(o.contains("Contributed 24 mission items."));
        assertTrue(o.contains("Community mission completed: Iron Supply (250 XP, +1 upgrade point)"));
        assertEquals(6, count("alice", Material.IRON_INGOT));
        // Completing the mission gives 250 XP and one upgrade point.
        assertEquals(250, pylon(1).xp());
        assertEquals(1, pylon(1).upgradePoints());
        assertTrue(out("alice: /pylon contribute").contains("You have no currently required mission items."));
        assertEquals(6, count("alice", Material.IRON_INGOT));
        // bob's own crystal is 1000 blocks away, so he is too far to contribute.
        assertTrue(out("bob: /pylon contribute").contains("Stand near your City Crystal to contribute."));
        assertTrue(out("join carol", "carol: /pylon contribute").contains("You are not in a faction."));
    }

    @Test
    void siegeWinCostsTheCityCrystalALevelAndRewardsTheAttacker() {
        cities();
        // The short warmup and capture times let the whole siege finish within a few dozen ticks.
        config("siege.warmup-seconds", 1, "siege.base-capture-seconds", 2);
        // alice moves out of range, so no defender contests the capture.
        run("pw xp red 1500", "pw protect 1 0", "tp alice pylon-world 100 65 100", "tp bob pylon-world 3 65 0");
        String o = out("bob: /pylon challenge");
        assertTrue(o.contains("[alice] ⚔ Blue challenged the City Crystal! Siege begins in 1 seconds."));
        assertTrue(o.contains("[bob] ⚔ Blue challenged"));
        // At 20 ticks per second, 20 ticks covers the 1-second warmup.
        assertTrue(out("tick 20").contains("The siege has begun."));
        assertTrue(out("tick 40").contains("Blue broke Red's City Crystal defenses!"));
        assertEquals(1, pylon(1).level());
        // The loss drops Red from 1500 XP to level 1 with 999 XP, one below the 1000 that this
        // file ties to level 2.
        assertEquals(999, pylon(1).xp());
        assertTrue(plugin().getPylonService().isProtected(pylon(1)));
        assertEquals(1000, pylon(2).xp());
        // bob's 1000 XP reaches level 2 for one point, and the siege reward adds a second.
        assertEquals(2, pylon(2).upgradePoints(), "one point for level 2, one as siege reward");
        assertEquals(1, plugin().getDatabase().getFactionStats("blue").siegesWon());
        assertEquals("No active siege", siege(1));
    }

    @Test
    void challengeChecksRunInOrder() {
        cities();
        run("join carol", "join dave", "alice: /pylon assign dave blue", "tp carol pylon-world 3 65 0",
                "tp dave pylon-world 3 65 0", "tp bob pylon-world 50 65 50");
        assertTrue(out("bob: /pylon challenge").contains("Stand next to the enemy pylon you want to challenge."));
        assertTrue(out("carol: /pylon challenge").contains("[carol] You are not in a faction."));
        assertTrue(out("alice: /pylon challenge").contains("You cannot challenge your own pylon."));
        assertTrue(out("dave: /pylon challenge").contains("Only your faction leader can declare a siege."));
        // Ten blocks straight up is too far even though the horizontal position is next to the
        // pylon.
        assertTrue(out("tp bob pylon-world 3 75 0", "bob: /pylon challenge").contains("Move closer to the enemy pylon."));
        // The crystal still has nearly all of its starting 6 hours of protection.
        assertTrue(out("tp bob pylon-world 3 65 0", "bob: /pylon challenge").contains("That pylon is protected for 5h 59m."));
        run("pw protect 1 0", "quit alice");
        // With protection removed, the only Red player going offline blocks the siege.
        assertTrue(out("bob: /pylon challenge").contains("At least one defender must be online to start a siege."));
        run("join alice");
        // The default warmup is 120 seconds.
        assertTrue(out("bob: /pylon challenge").contains("Siege begins in 120 seconds."));
        assertTrue(out("bob: /pylon challenge").contains("That pylon is already under siege."));
        config("siege.enabled", false);
        // The disabled check comes before the faction check, so carol sees it despite having no
        // faction.
        assertTrue(out("carol: /pylon challenge").contains("Sieges are disabled."));
    }

    @Test
    void captureProgressHoldsWhenContestedAndDecaysWithoutAttackers() {
        cities();
        config("siege.warmup-seconds", 1, "siege.base-capture-seconds", 100);
        // Red buys ward level 1 before the siege starts.
        run("pw points red 1", "alice: /pylon menu", "alice click 14", "pw protect 1 0",
                "tp alice pylon-world 100 65 100", "tp bob pylon-world 3 65 0", "bob: /pylon challenge", "tick 20");
        // A base of 100 seconds plus 60 from ward level 1 gives a 160-second capture.
        assertEquals("Capture: 0/160s", siege(1), "ward level 1 adds 60 seconds");
        run("tick 60");
        // 60 ticks is 3 seconds with only the attacker present, so capture reaches 3.
        assertEquals("Capture: 3/160s", siege(1));
        run("tp alice pylon-world 2 65 2", "tick 40");
        // With alice back in range the capture is contested and stays at 3.
        assertEquals("Capture: 3/160s", siege(1));
        run("tp bob pylon-world 100 65 100", "tick 40");
        // With the attacker gone, progress falls from 3 to 2 over 2 seconds.
        assertEquals("Capture: 2/160s", siege(1));
    }

    @Test
    void winningAnOutpostTransfersItAndDefendersLeavingCancelsASiege() {
        cities();
        config("siege.warmup-seconds", 1, "siege.base-capture-seconds", 1, "siege.cancel-if-defenders-leave", true);
        // The outpost is the third pylon placed, so it is #3.
        run("pw givepylon alice outpost", "alice place BEACON 300 65 0", "pw protect 3 0", "tp bob pylon-world 303 65 0",
                "bob: /pylon challenge");
        assertTrue(out("tick 40").contains("Blue captured an outpost from Red!"));
        assertEquals("blue", pylon(3).factionId());
        assertEquals(PylonType.OUTPOST, pylon(3).type());
        // A captured outpost changes owner, keeps its type and starts protected again.
        assertTrue(plugin().getPylonService().isProtected(pylon(3)));
        assertEquals(1, plugin().getDatabase().getFactionStats("blue").outpostsCaptured());
        run("pw protect 1 0", "tp bob pylon-world 3 65 0", "bob: /pylon challenge", "quit alice");
        // With "siege.cancel-if-defenders-leave" on, alice quitting ends the siege during warmup.
        assertTrue(out("tick 20").contains("[bob] Siege cancelled: all defenders went offline"));
        assertEquals("No active siege", siege(1));
    }

    @Test
    void dragonEggAscendsWardsOrBecomesAFrontierPylon() {
        cities();
        carol();
        run("give alice DRAGON_EGG 3");
        // carol is a member but not the leader.
        assertTrue(out("carol: /pylon egg").contains("Only the City Leader can perform Dragon Egg rituals."));
        assertTrue(out("bob: /pylon egg").contains("Stand near your City Crystal."));
        assertTrue(out("alice: /pylon egg", "alice click 11").contains("The Dragon Egg ascended your City Crystal."));
        assertTrue(pylon(1).ascended());
        // Ascension sets the radius to 150 and grants one upgrade point, for one egg.
        assertEquals(150, plugin().getPylonService().getRadius(pylon(1)));
        assertEquals(1, pylon(1).upgradePoints());
        assertEquals(2, count("alice", Material.DRAGON_EGG));
        run("alice: /pylon egg", "alice click 11");
        // A second ascension attempt keeps the egg, because the crystal is already ascended.
        assertEquals(2, count("alice", Material.DRAGON_EGG), "ascension happens once");
        assertTrue(out("alice: /pylon egg", "alice click 13").contains("Eternal Ward for 72 hours"));
        // 72 hours are added to the remaining start protection of just under 6 hours, so the text
        // begins with 3d 5h.
        assertTrue(plugin().getPylonService().protectionText(pylon(1)).startsWith("3d 5h"), "stacks onto the 6 initial hours");
        // Slot 22 of the menu opens the ritual, and slot 15 spends the last egg on an outpost
        // pylon item.
        assertTrue(out("alice: /pylon menu", "alice click 22", "alice click 15").contains("The Dragon Egg became a Frontier Pylon."));
        assertEquals(0, count("alice", Material.DRAGON_EGG));
        assertTrue(plugin().getPylonService().hasPylonItem(p("alice"), "red", PylonType.OUTPOST));
        long until = pylon(1).protectedUntil();
        run("alice: /pylon egg", "alice click 13");
        // With no eggs left, the ward option leaves the protection end unchanged.
        assertEquals(until, pylon(1).protectedUntil(), "no egg, no ward");
    }
}
