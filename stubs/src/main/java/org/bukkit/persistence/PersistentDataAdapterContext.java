// Stand-in for Paper's API (org.bukkit.persistence): only the members Pylon Wars calls.
package org.bukkit.persistence;

/** Handed to complex data types so they can build nested containers. */
public interface PersistentDataAdapterContext {
}
