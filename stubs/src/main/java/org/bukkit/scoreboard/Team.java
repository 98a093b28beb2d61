// Stand-in for Paper's API (org.bukkit.scoreboard): only the members Pylon Wars calls.
package org.bukkit.scoreboard;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

public interface Team {
    void prefix(Component prefix);
    void color(NamedTextColor color);
    void setAllowFriendlyFire(boolean enabled);
    void addEntry(String entry);
    boolean removeEntry(String entry);
    boolean hasEntry(String entry);
}
