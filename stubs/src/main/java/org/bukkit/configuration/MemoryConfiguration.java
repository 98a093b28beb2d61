// Stand-in for Paper's API (org.bukkit): only the members Pylon Wars calls.
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection implements Configuration {
    protected Configuration defaults;

    public MemoryConfiguration() {
    }

    @Override
    public Configuration getDefaults() {
        return defaults;
    }

    public void setDefaults(Configuration defaults) {
        // Null is accepted here; the server throws IllegalArgumentException.
        this.defaults = defaults;
    }
}
