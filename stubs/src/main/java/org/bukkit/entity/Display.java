// Stand-in for Paper's API (org.bukkit.entity): only the members Pylon Wars calls.
package org.bukkit.entity;

public interface Display extends Entity {
    void setBillboard(Billboard billboard);

    enum Billboard {
        CENTER
    }
}
