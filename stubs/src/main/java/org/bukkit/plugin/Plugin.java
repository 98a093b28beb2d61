// Stand-in for Paper's API (org.bukkit): only the members Pylon Wars calls.
package org.bukkit.plugin;

import java.io.File;

/** Implemented by JavaPlugin, or by the host for other plug-ins it pretends to have. */
public interface Plugin {
    File getDataFolder();

    boolean isEnabled();

    String getName();
}
