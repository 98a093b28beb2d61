// Stand-in for Paper's API (org.bukkit): only the members Pylon Wars calls.
package org.bukkit;

import java.util.EnumSet;
import java.util.Set;

public interface Tag<T extends Keyed> extends Keyed {
    Tag<Material> BEDS = new MaterialTag("beds", suffixed("_BED"));

    boolean isTagged(T item);

    private static Set<Material> suffixed(String suffix) {
        Set<Material> values = EnumSet.noneOf(Material.class);
        for (Material material : Material.values()) if (material.name().endsWith(suffix)) values.add(material);
        return Set.copyOf(values);
    }
}
