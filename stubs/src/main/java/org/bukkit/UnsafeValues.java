// Stand-in for Paper's API (org.bukkit): only the members Pylon Wars calls.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public interface UnsafeValues {
    byte[] serializeItem(ItemStack item);
    ItemStack deserializeItem(byte[] data);
}
