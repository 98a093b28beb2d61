// Stand-in for Paper's API (io.papermc.paper): only the members Pylon Wars calls.
package io.papermc.paper.plugin.configuration;

/** A plug-in's description (from plugin.yml); implemented by the host. */
public interface PluginMeta {
    String getName();

    String getVersion();
}
