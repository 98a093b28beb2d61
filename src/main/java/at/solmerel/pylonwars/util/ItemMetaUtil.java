/*
 * Stores a positive integer as the item meta's custom-model-data, held as a single-float list.
 */
package at.solmerel.pylonwars.util;

import java.util.List;

import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;

public final class ItemMetaUtil {

    private ItemMetaUtil() {}

    public static void applyCustomModelData(ItemMeta meta, int value) {
        // A zero or negative value leaves the meta unchanged.
        if (meta == null || value <= 0) return;
        CustomModelDataComponent component = meta.getCustomModelDataComponent();
        // Replaces any existing floats, e.g. 5 becomes [5.0].
        component.setFloats(List.of((float) value));
        meta.setCustomModelDataComponent(component);

    }

}
