// Stand-in for Paper's API (org.bukkit): only the members Pylon Wars calls.
package org.bukkit.scheduler;

/** Implemented by the server. */
public interface BukkitTask {
    void cancel();
}
