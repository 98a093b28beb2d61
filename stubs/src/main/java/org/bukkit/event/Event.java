// Stand-in for Paper's API (org.bukkit): only the members Pylon Wars calls.
package org.bukkit.event;

public abstract class Event {
    public Event() {
    }

    /**
     * isAsync is ignored in this stub, unlike Bukkit, which stores it for isAsynchronous().
     */
    public Event(boolean isAsync) {
    }

    public abstract HandlerList getHandlers();
}
