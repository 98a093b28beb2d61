// Stand-in for Paper's API (org.bukkit.entity): only the members Pylon Wars calls.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface ItemDisplay extends Display {
    void setItemStack(ItemStack item);
    void setItemDisplayTransform(ItemDisplayTransform transform);

    enum ItemDisplayTransform {
        FIXED
    }
}
