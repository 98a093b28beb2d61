// Stand-in for Paper's API (org.bukkit): only the members Pylon Wars calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Implemented by the server; delays and periods are in server ticks (20 per second). */
public interface BukkitScheduler {
    /** Runs on the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
}
