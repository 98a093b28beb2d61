// Stand-in for Paper's API (org.bukkit.entity): only the members Pylon Wars calls.
package org.bukkit.entity;

/** Item frames and paintings. */
public interface Hanging extends Entity {
}
