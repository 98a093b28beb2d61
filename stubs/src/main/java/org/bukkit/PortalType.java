// Stand-in for Paper's API (org.bukkit): only the members Pylon Wars calls.
package org.bukkit;

public enum PortalType {
    NETHER,
    ENDER
}
