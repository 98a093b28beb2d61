// Stand-in for Paper's API (org.bukkit): only the members Pylon Wars calls.
package org.bukkit;

import java.util.concurrent.ThreadLocalRandom;

public class WorldCreator {
    private final String name;
    private World.Environment environment = World.Environment.NORMAL;
    private long seed = ThreadLocalRandom.current().nextLong();

    public WorldCreator(String name) {
        if (name == null) throw new IllegalArgumentException("World name cannot be null");
        this.name = name;
    }

    public String name() { return name; }
    public World.Environment environment() { return environment; }
    public long seed() { return seed; }

    public WorldCreator environment(World.Environment environment) {
        this.environment = environment;
        return this;
    }

    public WorldCreator seed(long seed) {
        this.seed = seed;
        return this;
    }
}
