/*
 * Covers progression XP, bounties, death records, Ancient Shrines and world milestones on top of
 * GameHarness, whose helpers (pvp, near, fac, id, db, set, has) set up fights and read state. Most
 * tests start with pvp() and a City Crystal so that XP has a main pylon to land on, then trigger
 * kills, ore breaks or shrine clicks and compare the stored XP or messages. shrine and rest work
 * with the shrine service and the database so the clock-based shrine states can be reached without
 * waiting.
 */
package at.solmerel.pylonwars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import at.solmerel.pylonwars.model.Shrine;

/** J29 progression XP, J30 bounties, J31 death records, J32 Ancient Shrines, J33 world milestones. */
class ProgressTest extends GameHarness {
    /**
     * Reads the XP of the faction's main pylon, so crystal(...) must come first for this to return
     * a value.
     */
    int xp(String name) { return plugin().getPylonService().getMainPylon(fac(name)).xp(); }

    /** The leader places the City Crystal two blocks east of where they stand. */
    void crystal(String name) { run("pw leader set " + name, name + " place BEACON " + near(name, 2, 0)); }

    /** The player mines a natural (world-made) coal ore three blocks east of their feet. */
    void mineOre(String name) {
        Location l = p(name).getLocation();
        // setType changes the block without any player placement, so the plugin treats this ore as
        // world-made and pays XP for breaking it.
        l.getWorld().getBlockAt(l.getBlockX() + 3, l.getBlockY() - 1, l.getBlockZ()).setType(Material.COAL_ORE);
        run(name + " break " + near(name, 3, -1));
    }

    /** alice, looking down, registers the block under her feet as a shrine; returns "X Y Z" of it. */
    String shrine(String id, int x) {
        // Pitch 90 makes alice look straight down, so the shrine command targets the block at y 64
        // under her feet at y 65.
        run("alice move " + x + " 65 0 0 90", "alice: /pw shrine add " + id);
        return x + " 64 0";
    }

    @Test
    void enemyKillsAndNaturalOresEarnXpButPlacedOresDoNot() {
        pvp();
        crystal("alice");
        int before = xp("alice");
        run("alice hit bob 100");
        mineOre("alice");
        run("give alice COAL_ORE", "alice place COAL_ORE " + near("alice", 1, 0), "alice break " + near("alice", 1, 0));
        // The kill and the one natural ore together add 12; the ore alice placed herself and broke
        // adds nothing.
        assertEquals(before + 12, xp("alice"));
    }

    @Test
    void repeatKillsEarnNothingAndXpIsCappedPerMinute() {
        pvp();
        crystal("alice");
        set("progression.xp.ore", 60);
        // XP is capped per wall-clock minute, so the minute is noted to detect a boundary crossed
        // during the test.
        long minute = System.currentTimeMillis() / 60_000L;
        int before = xp("alice");
        run("alice hit bob 100", "alice hit bob 100");
        // The second kill of the same victim adds nothing, so only the first kill's 10 counts.
        assertEquals(before + 10, xp("alice"));
        mineOre("alice");
        mineOre("alice");
        // Skips the check when the minute changed, because the cap would then reset and the total
        // could exceed 100.
        assumeTrue(minute == System.currentTimeMillis() / 60_000L);
        // With ore at 60, 10 plus two ores would be 130, so the per-minute cap holds the total at
        // 100.
        assertEquals(before + 100, xp("alice"));
    }

    @Test
    void killStreakMakesWantedAndKillingThemClaimsTheBounty() {
        pvp();
        set("bounties.same-victim-reward-cooldown-minutes", 0);
        // Three kills with no victim cooldown pass the default streak threshold and set a bounty
        // worth 150.
        has(out("alice hit bob 100", "alice hit bob 100", "alice hit bob 100"),
                "[console] ◆ BOUNTY — alice is on a 3 kill streak. Defeating them is worth 150 Civilization XP.");
        has(out("bob hit alice 100"), "[console] ◆ BOUNTY CLAIMED — bob defeated alice and earned 150 Civilization XP for ");
        // Claiming the bounty resets alice's bounty to 0 and counts one claim for bob.
        assertEquals(0, db().getBountyXp(id("alice")));
        assertEquals(1, db().getBountiesClaimed(id("bob")));
    }

    @Test
    void bountyNeedsTwoKillsGrowsPerKillAndWaitsOnRepeatVictims() {
        pvp();
        set("bounties.kill-streak-threshold", 1);
        run("join carol", "pw assign carol " + fac("bob"), "carol: /pylon join");
        // Even with a threshold of 1, a single kill starts no bounty; the first bounty comes at
        // two kills.
        assertFalse(out("alice hit bob 100").contains("BOUNTY"));
        has(out("alice hit bob 100"), "[alice] Repeated kills on the same player do not increase or claim bounties yet.");
        has(out("alice hit carol 100"), "alice is on a 2 kill streak. Defeating them is worth 150 Civilization XP.");
        set("bounties.same-victim-reward-cooldown-minutes", 0);
        run("alice hit bob 100");
        // The second victim starts the bounty at 150, and once the cooldown is off a third kill
        // raises it by 75 to 225.
        assertEquals(225, db().getBountyXp(id("alice")));
    }

    @Test
    void factionWorldDeathsAreCountedAndListed() {
        pvp();
        run("alice hit bob 100");
        has(out("bob: /deaths"), "Pylon deaths: 1 | Season PvP deaths: 1", "Your detailed history: /deathhistory");
        has(out("bob: /deathhistory"), "Detailed entries: 1", "Page 1/1", "— ENTITY_ATTACK by alice", "pylon-world @ ");
    }

    @Test
    void deathHistoryPagesClampAndOthersNeedAdmin() {
        startedGameWithTwoPlayers();
        // Nine deaths inside the faction world, then one in the overworld that must not be
        // recorded.
        for (int i = 0; i < 9; i++) run("bob damage FALL 100");
        run("tp bob world 0 65 0", "bob damage FALL 100");
        String o = out("bob: /deathhistory 7");
        // Page 7 clamps to the last page, and 9 entries over 2 pages with 1 on the second means 8
        // entries per page.
        has(o, "Detailed entries: 9", "Page 2/2");
        assertEquals(1, o.split("\\[bob] #").length - 1);
        // An admin may read another player's history, and page 0 clamps to page 1.
        has(out("alice: /deathhistory bob 0"), "Page 1/2");
        has(out("bob: /deathhistory alice", "deathhistory", "deaths", "bob: /deaths nobody"), "[bob] Only admins can inspect",
                "[console] Console usage: /deathhistory <player> [page]", "[console] Console usage: /deaths <player>",
                "[bob] No Pylon Wars player found with that name.");
    }

    @Test
    void rightClickingAShrineAttunesItToTheFaction() {
        startedGameWithTwoPlayers();
        has(out("alice use hand " + shrine("s1", 5)), "[bob] ◆ ANCIENT SHRINE — alice attuned s1 for ", "Civilization XP +15% for 30m.");
        // One attuned shrine gives a 15% bonus, so the multiplier is 1.15.
        assertEquals(1.15, plugin().getShrineService().xpMultiplier(fac("alice")), 1e-9);
    }

    @Test
    void attunedShrineRefusesOthersThenRestsThenReopens() {
        startedGameWithTwoPlayers();
        String at = shrine("s1", 5);
        run("alice use hand " + at);
        has(out("bob use hand " + at), "[bob] This shrine is attuned to ", " for another 30m.");
        // Active time ended and the cooldown is five minutes in the future, so the shrine is
        // dormant.
        rest("s1", 0L, System.currentTimeMillis() + 300_000L);
        has(out("bob use hand " + at), "[bob] The shrine is dormant for another 5m.");
        // Both clocks at 0 make the shrine free again, so attuning is only blocked by the enabled
        // switch below.
        rest("s1", 0L, 0L);
        set("shrines.enabled", false);
        has(out("bob use hand " + at), "[bob] Ancient Shrines are disabled.");
        set("shrines.enabled", true);
        has(out("bob use hand " + at), "bob attuned s1");
    }

    /** Moves the shrine's stored clocks and reloads, as if time had passed. */
    void rest(String id, long activeUntil, long cooldownUntil) {
        Shrine s = plugin().getShrineService().getShrine(id);
        // Shrine is rebuilt with the same position and faction but new clocks, and the reload
        // makes the service read the stored values back.
        db().saveShrine(new Shrine(s.id(), s.worldName(), s.x(), s.y(), s.z(), s.activeFactionId(), activeUntil, cooldownUntil));
        run("pw reload");
    }

    @Test
    void shrineXpBonusStacksUpToTheCap() {
        pvp();
        crystal("alice");
        run("alice use hand " + shrine("s1", 5), "alice use hand " + shrine("s2", 7));
        set("shrines.civilization-xp-bonus-percent", 20);
        set("progression.xp.ore", 10);
        set("progression.only-within-own-territory", true);
        int before = xp("alice");
        mineOre("alice");
        set("progression.only-within-own-territory", false);
        mineOre("alice");
        // The two mining calls, one with the own-territory rule on and one with it off, add 13 in
        // total with two shrines attuned and the bonus set to 20.
        assertEquals(before + 13, xp("alice"));
    }

    @Test
    void firstNetherEntryAndDragonKillsAreMilestones() {
        startedGameWithTwoPlayers();
        // Only the first player to enter the Nether triggers the milestone, which alice's later
        // trip confirms.
        has(out("bob portal nether"), "[console] ◆ SERVER MILESTONE — bob [");
        assertFalse(out("alice portal nether").contains("MILESTONE"));
        has(out("alice kill ENDER_DRAGON"), "] killed the Ender Dragon");
        // Every dragon kill is counted for the player, but the milestone entry stays the newest
        // chronicle entry.
        run("alice kill ENDER_DRAGON");
        assertEquals(2, db().getDragonKills(id("alice")));
        assertEquals("milestone:dragon", db().getChronicle(1).get(0).eventKey());
    }
}
