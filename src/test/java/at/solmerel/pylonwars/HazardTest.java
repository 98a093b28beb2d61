/*
 * Checks that environmental damage is credited to the player who caused it, so that grace, newbie
 * protection, friendly fire, territory and tag rules all apply to it. Each test sets up a hazard
 * through console commands or direct Bukkit calls on the world, damages bob, and checks his
 * health, the printed lines and whether the blamed player became tagged. Blocked cases run first
 * while protection is on, then pvpOn() lifts it and the same hazard must hurt and tag.
 */
package at.solmerel.pylonwars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.junit.jupiter.api.Test;

import standin.StandInEntity;

/** J25 hazard attribution: lava, fire, burning, beds, anchors, TNT and end crystals are the attacks of whoever set them off. */
class HazardTest extends GameHarness {
    @Test
    void netherBedBlastIsTheSleepersAttack() {
        startedGameWithTwoPlayers();
        // Beds explode when used in the Nether; the blast kills alice, and bob 7 blocks away is
        // spared while protection is active.
        String[] blast = {"tp alice pylon-world_nether 0 65 0", "give alice RED_BED", "alice place RED_BED 1 65 0", "alice use hand 1 65 0"};
        run("tp bob pylon-world_nether 8 65 0");
        has(out(blast), "[INFO] alice died");
        assertEquals(20, p("bob").getHealth());
        pvpOn();
        run(blast);
        // Once protection is lifted, the same blast tags alice and damages bob.
        has(out("alice: /pylon leave"), "[alice] You cannot leave while combat tagged");
        assertTrue(p("bob").getHealth() < 20);
    }

    /** The player charges and clicks a respawn anchor X blocks east of the Overworld spawn. */
    void anchor(String name, int x) {
        run("give " + name + " RESPAWN_ANCHOR", "give " + name + " GLOWSTONE 2", name + " place RESPAWN_ANCHOR " + x + " 65 0",
                name + " use GLOWSTONE " + x + " 65 0", name + " use GLOWSTONE " + x + " 65 0");
    }

    @Test
    void nearestAnchorBlastWithinItsFiveSecondsIsBlamed() throws InterruptedException {
        pvp();
        run("join carol", "pw assign carol " + fac("bob"), "carol: /pylon join", "tp alice pylon-world 0 65 0",
                "tp carol pylon-world 0 65 0", "tp bob pylon-world 8 65 0");
        // carol's anchor at 7 is the nearest to bob at 8, so the blast is blamed on his ally carol
        // and friendly fire blocks it.
        anchor("carol", 7);
        anchor("alice", 1);
        run("bob damage BLOCK_EXPLOSION 5");
        assertEquals(20, p("bob").getHealth());
        // A real sleep is used because the window is measured in wall-clock time. After 5.1 s no
        // anchor is blamed, so the 5 damage lands and alice is never tagged.
        Thread.sleep(5100);
        run("bob damage BLOCK_EXPLOSION 5");
        assertEquals(15, p("bob").getHealth());
        assertFalse(plugin().getCombatService().isTagged(p("alice")));
    }

    @Test
    void spreadLavaFireAndTheirBurnAreThePourersAttacks() {
        startedGameWithTwoPlayers();
        run("give alice LAVA_BUCKET", "give alice FLINT_AND_STEEL",
                "alice use LAVA_BUCKET 2 64 0", "alice use FLINT_AND_STEEL 6 64 0", "tp bob pylon-world 3.5 65 0.5");
        // Lava flowing east reaches 3 65 0 where bob stands, and the fire is at 6; both hits
        // happen during the preparation period and are blocked.
        run("flow pylon-world 2 65 0 EAST", "bob damage LAVA 4", "tp bob pylon-world 6.5 65 0.5", "bob damage FIRE 4");
        assertEquals(20, p("bob").getHealth());
        pvpOn();
        // This fire hit lands for 4 damage. Preparation is then turned back on, so the burn ticks
        // during the next 40 ticks, also credited to alice, are blocked: 20 - 4 = 16.
        run("bob damage FIRE 4");
        set("combat.preparation-minutes", 1440);
        run("tick 40");
        assertEquals(16, p("bob").getHealth());
    }

    /** The TNT block at 10 65 0 is primed as redstone does it: the block goes and a TNTPrimed with no source spawns there. */
    TNTPrimed prime() {
        World w = server.world("pylon-world");
        // The block is cleared first, just as a primed block leaves its place before the entity
        // appears.
        w.getBlockAt(10, 65, 0).setType(Material.AIR);
        return w.spawn(new Location(w, 10.5, 65, 0.5), TNTPrimed.class);
    }

    @Test
    void placedTntIsThePlacersOnceAndItsBlastFollowsPvpAndTerritoryRules() {
        startedGameWithTwoPlayers();
        run("give alice TNT 2", "give alice FLINT_AND_STEEL", "tp alice pylon-world 0 65 0", "tp bob pylon-world 16 65 0",
                "pw leader set alice", "alice place BEACON 0 65 0", "alice place TNT 10 65 0");
        // The primed entity carries alice as its source because she placed that TNT block.
        assertEquals(p("alice"), prime().getSource());
        // The blast is refused as PvP during preparation, yet it still breaks the block below
        // inside alice's own territory.
        has(out("tick 80", "block pylon-world 10 64 0"), "[alice] The preparation period is still active.", "10 64 0: AIR");
        assertEquals(20, p("bob").getHealth());
        pvpOn();
        run("alice place TNT 10 65 0", "alice use FLINT_AND_STEEL 10 65 0");
        TNTPrimed again = prime();
        // The flint and steel has already lit this block, so its placer credit is used up and the
        // extra prime gets no source. That entity is removed, leaving only alice's lit TNT to
        // explode.
        assertNull(again.getSource());
        again.remove();
        run("tick 80");
        assertTrue(p("bob").getHealth() < 20);
        has(out("bob: /pylon leave"), "You cannot leave while combat tagged");
    }

    @Test
    void crystalBlastIsItsLastHittersInTheirOwnTerritory() {
        startedGameWithTwoPlayers();
        run("tp alice pylon-world 0 65 0", "tp bob pylon-world 40 65 0", "pw leader set alice", "alice place BEACON 0 65 0");
        World w = server.world("pylon-world");
        // bob hits first, then alice. The crystal at 20 lies inside alice's territory around the
        // beacon at 0, so only her hit's blast breaks the block beneath it.
        for (String hitter : new String[] {"bob", "alice"}) {
            var crystal = (StandInEntity.Crystal) w.spawn(new Location(w, 20.5, 65, 0.5), EnderCrystal.class);
            Player by = p(hitter);
            crystal.damage(new EntityDamageByEntityEvent(by, crystal, DamageCause.ENTITY_ATTACK, () -> by, 1));
            assertEquals(hitter.equals("alice"), out("block pylon-world 20 64 0").endsWith("AIR"));
        }
    }
}
