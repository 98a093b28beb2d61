// Stand-in for Paper's API (org.bukkit.inventory): only the members Pylon Wars calls.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public interface ItemFactory {
    /** A fresh meta of the right subtype for the material (CompassMeta, BookMeta, ...). */
    ItemMeta getItemMeta(Material material);
}
