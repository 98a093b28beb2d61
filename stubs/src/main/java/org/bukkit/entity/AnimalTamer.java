// Stand-in for Paper's API (org.bukkit.entity): only the members Pylon Wars calls.
package org.bukkit.entity;

import java.util.UUID;

public interface AnimalTamer {
    String getName();
    UUID getUniqueId();
}
