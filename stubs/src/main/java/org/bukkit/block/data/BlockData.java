// Stand-in for Paper's API (org.bukkit.block.data): only the members Pylon Wars calls.
package org.bukkit.block.data;

/** A block's data; Pylon Wars only tests its subtype. */
public interface BlockData {
}
