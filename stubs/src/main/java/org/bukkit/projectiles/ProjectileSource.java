// Stand-in for Paper's API (org.bukkit.projectiles): only the members Pylon Wars calls.
package org.bukkit.projectiles;

/** Whatever can launch a projectile or own a cloud: living entities and dispensers. */
public interface ProjectileSource {
}
