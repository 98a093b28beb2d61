// Stand-in for Paper's API (org.bukkit.block): only the members Pylon Wars calls.
package org.bukkit.block;

/** A snapshot of a block; Pylon Wars only tests its subtype. */
public interface BlockState {
}
