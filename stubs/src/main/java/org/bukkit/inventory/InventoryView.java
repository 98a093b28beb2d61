// Stand-in for Paper's API (org.bukkit.inventory): only the members Pylon Wars calls.
package org.bukkit.inventory;

/** The open window: the top (opened) inventory over the player's own. */
public interface InventoryView {
}
