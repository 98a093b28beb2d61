// Stand-in for Paper's API (org.bukkit): only the members Pylon Wars calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/** A tree of values addressed by dotted paths ("a.b.c"); get(path) falls back to the root's defaults. */
public interface ConfigurationSection {
    /** Keys in insertion order; deep adds the dotted paths of nested sections. */
    Set<String> getKeys(boolean deep);

    Object get(String path);

    int getInt(String path);

    List<String> getStringList(String path);
}
