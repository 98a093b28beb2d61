// Stand-in for Paper's API (org.bukkit): only the members Pylon Wars calls.
package org.bukkit.damage;

import org.bukkit.entity.Entity;

/** Implemented by the server. */
public interface DamageSource {
    /** The entity ultimately responsible (e.g. the shooter of an arrow), or null. */
    Entity getCausingEntity();
}
