// Stand-in for Paper's API (org.bukkit.entity): only the members Pylon Wars calls.
package org.bukkit.entity;

/** A dropped item entity. */
public interface Item extends Entity {
}
