// Stand-in for Paper's API (org.bukkit.inventory.meta.components): only the members Pylon Wars calls.
package org.bukkit.inventory.meta.components;

import java.util.List;

public interface CustomModelDataComponent {
    List<Float> getFloats();
    void setFloats(List<Float> floats);
}
