// Stand-in for Paper's API (org.bukkit.entity): only the members Pylon Wars calls.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

public interface TextDisplay extends Display {
    void text(Component text);
    void setSeeThrough(boolean seeThrough);
    void setShadowed(boolean shadowed);
}
