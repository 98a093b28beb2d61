/*
 * Checks how chat is routed. Plain messages go to the sender's chosen channel, the shortcut
 * commands send once without changing that choice, local chat reaches only nearby players in the
 * same world, bad channel names are rejected, the choice resets after a quit, and the cross-world
 * switch for faction chat is honoured. Output lines are prefixed with the receiving player's name
 * in brackets.
 */
package at.solmerel.pylonwars;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Chat channels, the shortcut commands and their aliases, ordinary chat routing (J38). */
class ChatTest extends ServerTest {
    /**
     * Puts alice in red and bob in blue. The ticks let the assignments settle.
     */
    private void teams() {
        startedGameWithTwoPlayers();
        run("pw assign alice red", "pw assign bob blue", "tick 2");
    }

    @Test
    void chatGoesToTheChosenChannelAndShortcutsSendOnce() {
        teams();
        String global = out("alice: hello");
        assertTrue(global.contains("[bob] [G] [Red] alice: hello"));
        // The vanilla "<alice>" form never appears, because ordinary chat is cancelled and resent
        // through the channel.
        assertFalse(global.contains("<alice>"), "the vanilla broadcast is replaced");
        assertTrue(out("alice: /chat faction").contains("[alice] Chat channel: faction"));
        String faction = out("alice: secret");
        assertTrue(faction.contains("[alice] [F] [Red] alice: secret"));
        // Faction chat leaves bob, who is in blue, out.
        assertFalse(faction.contains("[bob]"));
        assertTrue(out("alice: /gc hi all").contains("[bob] [G] [Red] alice: hi all"));
        // After /gc, plain chat still goes to the faction channel, so bob still sees nothing.
        assertFalse(out("alice: still secret").contains("[bob]"), "a shortcut keeps the chosen channel");
        assertTrue(out("bob: /tc team only").contains("[bob] [F] [Blue] bob: team only"));
        assertTrue(out("bob: /lc nearby").contains("[bob] [L] [Blue] bob: nearby"));
        // The long command with no message prints its usage instead of sending.
        assertTrue(out("bob: /globalchat").contains("Usage: /globalchat <message>"));
    }

    @Test
    void localChatReachesOnlyPlayersWithinTheRadiusInTheSameWorld() {
        // alice is at x 0.5. bob is 80 blocks away, exactly on the 80-block radius, carol is 80.5
        // blocks away, just outside it, and dave is in another world.
        run("join alice", "op alice", "alice: /pylon start", "join bob", "join carol", "join dave",
                "tp alice pylon-world 0.5 65 0.5", "tp bob pylon-world 80.5 65 0.5", "tp carol pylon-world 81 65 0.5",
                "tp dave world 0.5 65 0.5");
        String local = out("alice: /lc near");
        // A distance equal to the radius still counts as near.
        assertTrue(local.contains("[bob] [L] alice: near"));
        assertFalse(local.contains("[carol]"));
        assertFalse(local.contains("[dave]"));
        assertFalse(local.contains("No other players"));
        // The single letter "l" selects the local channel.
        String alone = out("dave: /chat l", "dave: anyone?");
        assertTrue(alone.contains("[dave] [L] dave: anyone?"));
        // With nobody in range, the sender still sees the message, together with a notice.
        assertTrue(alone.contains("[dave] No other players are within 80 blocks."));
    }

    @Test
    void channelChoiceIsCheckedAndForgottenOnQuit() {
        teams();
        run("join carol");
        // carol has no faction, so the faction shortcut refuses her.
        assertTrue(out("carol: /tc hi").contains("[carol] You are not assigned to a faction."));
        assertTrue(out("alice: /chat shout").contains("Unknown channel. Use global, local or faction."));
        assertTrue(out("tab alice /chat f").contains("faction"));
        // "team" selects the faction channel, but the choice is forgotten on quit, so after
        // rejoining alice talks in global and carol hears her.
        run("alice: /chat team", "quit alice", "join alice");
        assertTrue(out("alice: back").contains("[carol] [G] [Red] alice: back"));
    }

    @Test
    void factionChatCanStayInOneWorld() {
        teams();
        run("join carol", "carol: /pylon join", "tick 2", "pw assign carol red", "tick 2", "tp carol world 0 65 0");
        assertTrue(out("alice: /tc a").contains("[carol] [F] [Red] alice: a"));
        plugin().getConfig().set("chat.faction-chat-cross-world", false);
        // The config value is read when the message is sent, so turning cross-world faction chat
        // off hides the message from carol in "world" without a reload.
        assertFalse(out("alice: /tc b").contains("[carol]"));
    }
}
