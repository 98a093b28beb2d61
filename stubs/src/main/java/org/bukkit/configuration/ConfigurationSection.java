// Stand-in for Paper's API (org.bukkit): only the members Pylon Wars calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/**
 * A tree of values addressed by dotted paths ("a.b.c"). get(path) falls back to the root's
 * defaults; the getters taking a def return def when the value is missing or of the wrong type.
 */
public interface ConfigurationSection {
    /** Keys in insertion order; deep adds the dotted paths of nested sections. */
    Set<String> getKeys(boolean deep);

    Object get(String path);

    Object get(String path, Object def);

    /** A null value removes the path. */
    void set(String path, Object value);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    boolean getBoolean(String path, boolean def);

    long getLong(String path, long def);

    double getDouble(String path, double def);

    List<String> getStringList(String path);

    List<Integer> getIntegerList(String path);

    ConfigurationSection getConfigurationSection(String path);
}
