// Stand-in for Paper's API (org.bukkit): only the members Pylon Wars calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerQuitEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final QuitReason reason;

    public PlayerQuitEvent(Player who, QuitReason quitReason) {
        super(who);
        this.reason = quitReason;
    }

    public QuitReason getReason() {
        return reason;
    }

    /**
     * Paper's QuitReason also has ERRONEOUS_STATE, which this stub lacks.
     */
    public enum QuitReason {
        DISCONNECTED, KICKED, TIMED_OUT
    }
}
