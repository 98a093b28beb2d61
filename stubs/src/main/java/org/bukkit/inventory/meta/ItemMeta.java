// Stand-in for Paper's API (org.bukkit.inventory.meta): only the members Pylon Wars calls.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataHolder;

/**
 * Unlike Bukkit's ItemMeta, this is not ConfigurationSerializable.
 */
public interface ItemMeta extends Cloneable, PersistentDataHolder {
    void displayName(Component displayName);
    void lore(List<? extends Component> lore);
    CustomModelDataComponent getCustomModelDataComponent();
    void setCustomModelDataComponent(CustomModelDataComponent component);
    ItemMeta clone();
}
