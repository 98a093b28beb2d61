/*
 * Exercises the /faction command family by scripting player commands and checking the printed
 * lines and service state. It covers info and members, leader votes and elections, the spawn
 * warmup, founding with the Dragon Egg, invites, rallies, resigning and the banner. team() builds
 * the shared scene: alice and carol in one faction whose id is kept in red, and bob in the other.
 * Config values change partway through a test with config(), so each step runs against whatever
 * rule was set before it.
 */
package at.solmerel.pylonwars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.solmerel.pylonwars.model.PylonType;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** J17-J21: /faction info, members, leader, vote, election, spawn, found, invite, join, rally, resign, banner. */
class FactionCommandTest extends ServerTest {
    /**
     * Id of alice's faction, read at runtime by team() because the setup decides which faction she
     * gets.
     */
    private String red;

    /** alice and carol share a faction (red here, whatever its id), bob is in the other one. */
    private void team() {
        startedGameWithTwoPlayers();
        red = faction("alice");
        // carol is assigned to alice's faction by its id before she joins, so the faction has two
        // members.
        run("join carol", "pw assign carol " + red, "carol: /pylon join", "tick 2");
    }




    @Test
    void infoMembersAndLeader() {
        team();
        // A fresh faction has no leader, no crystal and zero stats, and the member count already
        // includes carol.
        has(out("alice: /faction"), "Civilization", "Members: 2", "Leader: Not elected", "City Crystal: Not placed", "Stats: 0 kills / 0 deaths");
        has(out("carol: /f leader"), "Your faction has no leader yet.");
        // carol quits before /f members runs, and the list below still names her.
        run("tp alice pylon-world 0 65 0", "pw leader set alice", "alice place BEACON 0 65 0", "quit carol");
        // A level-1 City Crystal gives a 100-block territory.
        has(out("alice: /f info"), "Leader: alice", "City Crystal: Level 1, 100 block territory, 0 XP");
        has(out("alice: /f members"), "● alice ★ Leader", "● carol");
        run("join dave");
        has(out("dave: /f"), "You are not assigned to a faction yet.");
        has(out("dave: /f members"), "You are not in a faction.");
    }

    @Test
    void electionAutoResolvesAndTheWinnerGetsTheCityCrystal() {
        team();
        has(out("alice: /f vote alice"), "Vote recorded for alice.");
        String said = out("carol: /f vote alice");
        // With 2 of 2 members voting for alice, the election resolves by itself and she receives
        // the MAIN pylon item.
        has(said, "[carol] ★ alice was elected City Leader!", "[alice] You are the City Leader. You received your City Crystal.");
        assertTrue(plugin().getPylonService().hasPylonItem(server.player("alice"), red, PylonType.MAIN));
        has(out("carol: /f leader"), "City Leader: alice");
    }

    @Test
    void electionRules() {
        team();
        // An election that has no votes cannot be resolved.
        has(out("pw election resolve " + red), "No votes to resolve.");
        // Candidates must belong to the voter's faction and be online.
        has(out("alice: /f vote bob"), "Candidate must be in your faction.");
        has(out("alice: /f vote nobody"), "Candidate must be online.");
        // Both members have voted, but 1 to 1 is a tie, so the automatic resolve ends the election
        // without picking anyone.
        has(out("alice: /f vote alice", "carol: /f vote carol"), "[alice] The election ended in a tie.");
        has(out("pw election resolve " + red), "Election is tied; no leader selected.");
        assertNull(plugin().getFactionService().getLeaderId(red));
        has(out("carol: /f election"), "Election: 2/2 votes cast", "- alice: 1", "- carol: 1");
        // With auto-resolve off, a vote that makes the count 2 to 0 no longer elects anyone; only
        // the manual resolve names the leader.
        config("leader.election.auto-resolve-when-all-members-voted", false);
        assertFalse(out("carol: /f vote alice").contains("elected"));
        has(out("pw election resolve " + red), "Leader: alice", "[alice] You are the City Leader.");
        // Once a leader exists, further votes are refused.
        has(out("carol: /f vote carol"), "Your faction already has a leader.");
        // an active leader stays; one inactive for the configured days opens a new election
        has(out("carol: /f election"), "Leader: alice");
        config("leader.inactive-days-before-succession", 0);
        // With 0 days allowed, any leader counts as inactive, so viewing the election removes
        // alice and reopens voting at 0/2.
        has(out("carol: /f election"), "inactive for 0 days. A new election is now open.", "Election: 0/2 votes cast");
        assertNull(plugin().getFactionService().getLeaderId(red));
    }

    @Test
    void spawnWarmupCancelAndCooldown() {
        team();
        run("tp alice pylon-world 10 65 10", "tp carol pylon-world 10 65 10");
        has(out("alice: /f spawn"), "Teleporting in 10 seconds.");
        // carol moves during her warmup and is cancelled. alice stays still, and 200 ticks later
        // she is teleported.
        has(out("carol: /f spawn", "carol move 20 65 10", "tick 200"), "[carol] Faction spawn teleport cancelled.", "[alice] Teleported to your civilization.", "* alice -> pylon-world");
        // A completed teleport starts a cooldown that blocks the next use.
        has(out("alice: /f spawn"), "Faction spawn cooldown: ");
        run("tp bob world 0 65 0");
        // bob stands in the plain Overworld, which lies outside the faction world set.
        has(out("bob: /f spawn"), "Faction spawn is only available while you are in the faction world set.");
    }

    @Test
    void foundInviteAndJoin() {
        team();
        config("dragon-egg.allow-new-faction", true);
        // A minimum of 1 lets alice leave because carol remains in the old faction.
        config("dragon-egg.min-members-left-in-old-faction", 1);
        run("pw leader set alice", "give alice DRAGON_EGG");
        // Founding is announced to everyone, moves alice into north and consumes the egg. It also
        // gives her north's MAIN pylon item and clears the old faction's leader.
        has(out("alice: /f found north North Guard"), "[bob] ◆ alice founded the new civilization North Guard!");
        assertEquals("north", faction("alice"));
        assertFalse(server.player("alice").getInventory().contains(Material.DRAGON_EGG));
        assertTrue(plugin().getPylonService().hasPylonItem(server.player("alice"), "north", PylonType.MAIN));
        assertNull(plugin().getFactionService().getLeaderId(red));
        // The invite lasts 10 minutes and tells carol the exact join command.
        has(out("alice: /f invite carol"), "[alice] Invited carol for 10 minutes.", "[carol] alice invited you to North Guard. Use /faction join north");
        has(out("carol: /f join north"), "You joined North Guard.");
        assertEquals("north", faction("carol"));
        run("pw leader set carol", "give carol DRAGON_EGG", "carol: /f found no-rth Other", "tick 2");
        // The tab list shows the faction name as a prefix and a team named pw_ followed by the
        // faction id.
        has(out("tablist"), "tablist alice: '[North Guard] alice' pw_north prefix='[North Guard] '");
    }

    @Test
    void foundingAndInviteRules() {
        team();
        run("pw leader set alice");
        // Each refusal is passed by lifting the rule before it, so the checks run in this order:
        // feature switch, leadership, members left behind, egg, id.
        has(out("alice: /f found north North"), "Founding new factions with the Dragon Egg is disabled");
        config("dragon-egg.allow-new-faction", true);
        has(out("carol: /f found north North"), "Only a current City Leader can found");
        has(out("alice: /f found north North"), "Your old faction would be left with too few members.");
        config("dragon-egg.min-members-left-in-old-faction", 1);
        has(out("alice: /f found north North"), "You need the Dragon Egg");
        // red is an existing faction id, so it cannot be reused.
        has(out("give alice DRAGON_EGG", "alice: /f found " + red + " Copy"), "Faction ID must be 2-16 unique");
        run("alice: /f found north North", "pw leader set bob");
        // bob leads one of the original factions, and those cannot invite.
        has(out("bob: /f invite carol"), "The original server factions are locked.");
        has(out("carol: /f invite bob"), "Only the faction leader can invite players.");
        // A sitting City Leader cannot change faction by accepting an invite.
        has(out("alice: /f invite bob", "bob: /f join north"), "A City Leader cannot leave through an invite.");
        // an invite is used once
        run("alice: /f invite carol", "carol: /f join north", "pw assign carol " + red);
        // carol used the invite and was then moved back to red, so the used invite no longer lets
        // her join.
        has(out("carol: /f join north"), "You do not have a valid invite for that faction.");
        // and expires after ten minutes
        run("alice: /f invite carol");
        // Rewrites the stored invite with an expiry 1 ms in the past, which avoids waiting ten
        // minutes.
        plugin().getDatabase().invite("north", server.player("carol").getUniqueId(), System.currentTimeMillis() - 1);
        has(out("carol: /f join north"), "You do not have a valid invite for that faction.");
        // There was never an invite for bob's faction either, and carol stays in red throughout.
        has(out("carol: /f join " + faction("bob")), "You do not have a valid invite for that faction.");
        assertEquals(red, faction("carol"));
    }

    @Test
    void rallyResignAndBanner() {
        team();
        run("tp alice pylon-world 0 65 0", "pw leader set alice", "alice place BEACON 0 65 0");
        // Only the leader can rally; a second rally straight after is refused with the 60-minute
        // cooldown.
        has(out("carol: /f rally"), "Only the City Leader can call a rally.");
        has(out("alice: /f rally"), "[carol] ⚑ alice calls for a rally!");
        has(out("alice: /f rally"), "Rally cooldown: 60 min", "Rally could not be started.");
        has(out("alice: /f banner"), "Hold a vanilla banner in your main hand first.");
        // The banner must be held in the main hand, and registering it places a banner entity
        // tagged pylonwars:banner:1.
        has(out("give alice RED_BANNER", "alice use RED_BANNER", "alice: /f banner"), "Faction banner registered.");
        has(out("entities pylon-world"), "[pylonwars:banner:1] RED_BANNER");
        // Resigning is announced to the faction and clears the leader. Afterwards both a second
        // resign and banner registration are refused.
        has(out("alice: /f resign"), "[carol] ★ alice resigned as City Leader. A new election is open.");
        assertNull(plugin().getFactionService().getLeaderId(red));
        has(out("alice: /f resign"), "Only the current City Leader can resign.");
        has(out("carol: /f banner"), "Only the City Leader can register the faction banner.");
    }
}
