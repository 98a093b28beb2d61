// Stand-in for Paper's API (org.bukkit.boss): only the members Pylon Wars calls.
package org.bukkit.boss;

public enum BarFlag {
    DARKEN_SKY,
    PLAY_BOSS_MUSIC,
    CREATE_FOG
}
