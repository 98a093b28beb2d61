// Stand-in for Paper's API (org.bukkit): only the members Pylon Wars calls.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
}
