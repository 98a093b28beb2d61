// Stand-in for Paper's API (org.bukkit): only the members Pylon Wars calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section backed by an insertion-ordered map; nested sections are MemorySections too. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String fullPath;

    /** For the root (a Configuration) only. */
    protected MemorySection() {
        if (!(this instanceof Configuration configuration)) throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        this.root = configuration;
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String path) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? path : parent.fullPath + "." + path;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collectKeys(keys, this, "", deep);
        return keys;
    }

    private static void collectKeys(Set<String> keys, MemorySection section, String prefix, boolean deep) {
        for (Map.Entry<String, Object> entry : section.map.entrySet()) {
            keys.add(prefix + entry.getKey());
            if (deep && entry.getValue() instanceof MemorySection child) collectKeys(keys, child, prefix + entry.getKey() + ".", true);
        }
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        MemorySection section = this;
        int start = 0;
        for (int dot; (dot = path.indexOf('.', start)) != -1; start = dot + 1) {
            if (!(section.map.get(path.substring(start, dot)) instanceof MemorySection child)) return def;
            section = child;
        }
        Object value = section.map.get(path.substring(start));
        return value == null ? def : value;
    }

    /** The value at this path in the root's defaults, or null. */
    protected Object getDefault(String path) {
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    public void set(String path, Object value) {
        MemorySection section = this;
        int start = 0;
        for (int dot; (dot = path.indexOf('.', start)) != -1; start = dot + 1) {
            String key = path.substring(start, dot);
            if (section.map.get(key) instanceof MemorySection child) section = child;
            else if (value == null) return;
            else section = section.newChild(key);
        }
        if (value == null) section.map.remove(path.substring(start));
        else section.map.put(path.substring(start), value);
    }

    /** Creates an empty section at the path, replacing whatever was there. */
    public ConfigurationSection createSection(String path) {
        MemorySection section = this;
        int start = 0;
        for (int dot; (dot = path.indexOf('.', start)) != -1; start = dot + 1) {
            String key = path.substring(start, dot);
            section = section.map.get(key) instanceof MemorySection child ? child : section.newChild(key);
        }
        return section.newChild(path.substring(start));
    }

    private MemorySection newChild(String key) {
        MemorySection child = new MemorySection(this, key);
        map.put(key, child);
        return child;
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number number ? number.intValue() : 0);
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number number ? number.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean value ? value : def;
    }

    public long getLong(String path, long def) {
        return get(path, def) instanceof Number number ? number.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number number ? number.doubleValue() : def;
    }

    /** Strings and primitive values of the list as strings; other entries are skipped. */
    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (!(get(path) instanceof List<?> list)) return result;
        for (Object value : list) {
            if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character) result.add(String.valueOf(value));
        }
        return result;
    }

    /** Numbers, numeric strings and characters of the list as ints; other entries are skipped. */
    public List<Integer> getIntegerList(String path) {
        List<Integer> result = new ArrayList<>();
        if (!(get(path) instanceof List<?> list)) return result;
        for (Object value : list) {
            if (value instanceof Number number) {
                result.add(number.intValue());
            } else if (value instanceof Character character) {
                result.add((int) character);
            } else if (value instanceof String string) {
                try {
                    // The string is trimmed here, so " 7 " gives 7; the server parses the string
                    // as it is and skips that entry.
                    result.add(Integer.valueOf(string.trim()));
                } catch (NumberFormatException ignored) {
                    // Not a number: skipped.
                }
            }
        }
        return result;
    }

    /** A section that exists only in the defaults is created (empty) here, as the server does. */
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) return value instanceof ConfigurationSection section ? section : null;
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    /** This section's values as nested maps, for saving. */
    protected Map<String, Object> toMap() {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            result.put(entry.getKey(), entry.getValue() instanceof MemorySection child ? child.toMap() : entry.getValue());
        }
        return result;
    }
}
