// Stand-in for Paper's API (org.bukkit.entity): only the members Pylon Wars calls.
package org.bukkit.entity;

public interface Damageable extends Entity {
    double getHealth();
    void setHealth(double health);
}
