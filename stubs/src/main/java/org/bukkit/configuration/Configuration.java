// Stand-in for Paper's API (org.bukkit): only the members Pylon Wars calls.
package org.bukkit.configuration;

/** A root section, which may carry a configuration of defaults. */
public interface Configuration extends ConfigurationSection {

    Configuration getDefaults();
}
