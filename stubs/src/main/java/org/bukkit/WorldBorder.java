// Stand-in for Paper's API (org.bukkit): only the members Pylon Wars calls.
package org.bukkit;

public interface WorldBorder {
    boolean isInside(Location location);
}
