// Stand-in for Paper's API (org.bukkit.boss): only the members Pylon Wars calls.
package org.bukkit.boss;

public enum BarStyle {
    SOLID
}
