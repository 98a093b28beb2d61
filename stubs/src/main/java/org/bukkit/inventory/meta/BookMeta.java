// Stand-in for Paper's API (org.bukkit.inventory.meta): only the members Pylon Wars calls.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

public interface BookMeta extends ItemMeta {
    Component title();
    BookMeta title(Component title);
    Component author();
    BookMeta author(Component author);
    BookMeta pages(List<Component> pages);
}
