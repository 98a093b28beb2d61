// Stand-in for Paper's API (org.bukkit): only the members Pylon Wars calls.
package org.bukkit.event;

public class EventException extends Exception {
    public EventException(Throwable cause) {
        super(cause);
    }
}
