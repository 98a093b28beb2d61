/*
 * Drives the combat rules end to end through GameHarness console commands: each test starts a
 * two-player game, scripts hits, quits, teleports and ticks, then checks the printed lines and the
 * stored deaths, chronicle and state rows through db(). Tests that need open PvP call pvp() first,
 * which zeroes the preparation and newbie-protection minutes. The others keep those timers running
 * so they can show that hits are blocked.
 */
package at.solmerel.pylonwars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** J23 PvP rules (potions too), J24 combat logout, J26 respawn at the faction spawn. */
class CombatTest extends GameHarness {
    @Test
    void enemyKillTagsShowsCoordinatesLeavesMarkerAndChronicle() {
        pvp();
        // The 5-damage hit tags bob without killing him, so his leave is refused; the 100-damage
        // hit on the next line is the kill.
        has(out("alice hit bob 5", "bob: /pylon leave"), "[bob] You cannot leave while combat tagged");
        has(out("alice hit bob 100"), "[bob] Death location: pylon-world ");
        has(out("entities pylon-world"), "bob fell to alice");
        // 12000 ticks is ten minutes at 20 ticks per second, and by then the death marker no
        // longer shows among the entities.
        assertFalse(out("tick 12000", "entities pylon-world").contains("fell to"));
        assertEquals("pvp_death", db().getChronicle(1).get(0).eventKey());
    }

    @Test
    void graceThenNewbieProtectionBlockEnemyHits() {
        startedGameWithTwoPlayers();
        has(out("alice hit bob 5"), "[alice] The preparation period is still active.");
        // Health stays at the full 20, so the blocked hit dealt no damage at all.
        assertEquals(20, p("bob").getHealth());
        set("combat.preparation-minutes", 0);
        // With preparation zeroed, alice loses her own protection by attacking, but bob's
        // protection still blocks the hit.
        has(out("alice hit bob 5"), "[alice] You attacked an enemy, so your newbie protection ended.",
                "[alice] bob still has newbie protection.");
        assertEquals(20, p("bob").getHealth());
        String o = out("bob hit alice 5");
        has(o, "[bob] You attacked an enemy");
        assertFalse(o.contains("still has newbie"), o);
        // alice's protection already ended when she attacked, so nothing is blocked and bob's 5
        // damage lands: 20 - 5 = 15.
        assertEquals(15, p("alice").getHealth());
    }

    @Test
    void friendlyFireAndDisabledEnemyPvpAreBlocked() {
        pvp();
        run("join carol", "pw assign carol " + fac("alice"), "carol: /pylon join");
        has(out("carol hit alice 5"), "[carol] Friendly fire is disabled.");
        set("combat.enemy-pvp", false);
        run("alice hit bob 5");
        // With enemy PvP off the hit is dropped and both keep 20 health, so the sum stays 40.
        assertEquals(40, p("alice").getHealth() + p("bob").getHealth());
    }

    @Test
    void combatTagBlocksSpawnLeaveAndJoin() {
        pvp();
        has(out("bob hit alice 1", "alice: /faction spawn", "alice: /pylon leave"),
                "[alice] You cannot use faction spawn while combat-tagged (15s).", "[alice] You cannot leave while combat tagged");
        has(out("tp alice world 0 65 0", "alice: /pylon join"), "[alice] You cannot join/teleport while combat tagged");
    }

    @Test
    void taggedQuitCountsDeathAndForfeitsOnReturn() {
        pvp();
        // The tagged quit counts one death at once, before bob ever returns.
        run("alice hit bob 1", "quit bob disconnected");
        assertEquals(1, db().getDeaths(id("bob")));
        // bob rejoins and leaves again before any tick runs, yet the forfeit is still delivered on
        // the join after that.
        run("join bob", "quit bob disconnected");
        has(out("join bob", "tick 20"), "[bob] Combat logout forfeit: you left while tagged.");
        // Applying the forfeit clears the pending state row and records exactly one pylon death.
        assertEquals(0, db().getStateLong("combat_logout_pending:" + id("bob"), 0));
        assertEquals(1, db().getPylonDeaths(id("bob")));
    }

    @Test
    void onlyDisconnectsAndCountedTimeoutsForfeit() {
        pvp();
        set("combat.combat-logout-counts-timeouts", false);
        // The first quit is untagged, a kick never counts, and timeouts are switched off here, so
        // the whole sequence adds no death.
        run("quit bob disconnected", "join bob", "alice hit bob 1", "quit bob kicked",
                "join bob", "alice hit bob 1", "quit bob timed_out", "join bob");
        assertEquals(0, db().getDeaths(id("bob")));
        set("combat.combat-logout-counts-timeouts", true);
        run("alice hit bob 1", "quit bob timed_out");
        assertEquals(1, db().getDeaths(id("bob")));
    }

    @Test
    void factionWorldDeathRespawnsAtFactionSpawnUnlessBedSpawn() {
        startedGameWithTwoPlayers();
        // A fatal fall in the faction world prints the teleport line to the faction spawn; the
        // same fall in the plain Overworld does not.
        has(out("tp bob pylon-world 30 65 30", "bob damage FALL 100"), spawnOf("bob"));
        assertFalse(out("tp bob world 30 65 30", "bob damage FALL 100").contains(spawnOf("bob")));
        // Using the bed sets bob's bed spawn, which then wins over the faction spawn. Block 31 65
        // 30 becomes 31.5 66.0 30.5.
        run("give bob RED_BED", "tp bob pylon-world 30 65 30", "bob place RED_BED 31 65 30", "bob use hand 31 65 30");
        has(out("bob damage FALL 100"), "* bob -> pylon-world 31.5 66.0 30.5");
    }

    @Test
    void harmfulPotionsSpareOnlyProtectedEnemies() {
        startedGameWithTwoPlayers();
        run("tp alice pylon-world 0 65 0", "tp bob pylon-world 2 65 0", "alice throw SPLASH_POTION POISON 2 65 0",
                "alice throw SPLASH_POTION SWIFTNESS 2 65 0", "alice throw LINGERING_POTION WEAKNESS 2 65 0", "tick 20");
        String bob = out("bob inv");
        has(bob, "speed 1");
        // Before PvP opens, harmful splash and lingering effects skip bob while beneficial
        // swiftness still applies. alice, standing in the same area, receives the poison and
        // weakness herself.
        assertFalse(bob.contains("poison") || bob.contains("weakness"), bob);
        has(out("alice inv"), "poison 1", "weakness 1");
        pvpOn();
        run("alice throw LINGERING_POTION SLOWNESS 2 65 0", "tick 20");
        // Once protection is off, the lingering slowness reaches bob and counts as an attack, so
        // he is tagged.
        has(out("bob inv", "bob: /pylon leave"), "slowness 1", "You cannot leave while combat tagged");
    }
}
