// Stand-in for Paper's API (org.bukkit.boss): only the members Pylon Wars calls.
package org.bukkit.boss;

public enum BarStyle {
    SOLID,
    SEGMENTED_6,
    SEGMENTED_10,
    SEGMENTED_12,
    SEGMENTED_20
}
