// Stand-in for Paper's API (org.bukkit): only the members Pylon Wars calls.
package org.bukkit;

import java.util.Set;

/** A fixed set of materials under a minecraft: key, backing the Tag constants. */
final class MaterialTag implements Tag<Material> {
    private final NamespacedKey key;
    private final Set<Material> values;

    MaterialTag(String key, Set<Material> values) {
        this.key = NamespacedKey.minecraft(key);
        this.values = values;
    }

    @Override
    public boolean isTagged(Material item) { return values.contains(item); }

    @Override
    public NamespacedKey getKey() { return key; }
}
