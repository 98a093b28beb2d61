// Stand-in for Paper's API (org.bukkit): only the members Pylon Wars calls.
package org.bukkit.event;

/** Handlers run in declaration order, LOWEST first and MONITOR last. */
public enum EventPriority {
    /**
     * LOWEST and LOW, which Bukkit runs before NORMAL, are absent here, so NORMAL is the first
     * slot in this stub.
     */
    NORMAL, HIGH, HIGHEST, MONITOR
}
