// Stand-in for Paper's API (org.bukkit.persistence): only the members Pylon Wars calls.
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
