// Stand-in for Paper's API (org.bukkit): only the members Pylon Wars calls.
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_BLOCK, RIGHT_CLICK_AIR
}
