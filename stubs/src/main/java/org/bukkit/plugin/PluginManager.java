// Stand-in for Paper's API (org.bukkit): only the members Pylon Wars calls.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

/**
 * Implemented by the server. registerEvents adds one RegisteredListener per @EventHandler method
 * to the HandlerList found through the nearest static getHandlerList() of the parameter's class
 * or its superclasses; its executor skips events that are not instances of the parameter type.
 */
public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);

    Plugin getPlugin(String name);

    boolean isPluginEnabled(String name);

    void disablePlugin(Plugin plugin);
}
