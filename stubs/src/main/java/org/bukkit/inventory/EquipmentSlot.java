// Stand-in for Paper's API (org.bukkit.inventory): only the members Pylon Wars calls.
package org.bukkit.inventory;

/**
 * Lacks Bukkit's armour slots, such as HEAD and FEET.
 */
public enum EquipmentSlot {
    HAND,
    OFF_HAND
}
