/*
 * Works out which worlds count as faction worlds and assignment worlds from the config, and makes
 * sure the primary world and its _nether and _the_end companions exist. reload reads the started
 * flag from the database and rebuilds lowercase name sets, and it loads the core worlds only once
 * the game has started. World loading first uses the Bukkit world registry. When the
 * Multiverse-Core plugin is enabled, it then tries console commands in order: load, import,
 * create, then import again. Bukkit.createWorld is used only when none of these produce the world.
 */
package at.solmerel.pylonwars.service;

import at.solmerel.pylonwars.PylonWarsPlugin;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.WorldCreator;

public final class WorldService {
    private final PylonWarsPlugin plugin;
    /**
     * Both sets hold lowercase names, so lookups lowercase the world name before checking.
     */
    private Set<String> configuredWorlds = Set.of();
    private Set<String> assignmentWorlds = Set.of();
    private boolean whitelist = true;
    private boolean started;
    private String primaryWorldName = "pylon-world";

    public WorldService(PylonWarsPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        // The started state is saved as 1 or 0 under "game_started"; any nonzero value counts as
        // started.
        this.started = plugin.getDatabase().getStateLong("game_started", 0L) != 0L;
        // Any mode other than BLACKLIST, including a missing or misspelled one, gives whitelist
        // mode.
        this.whitelist = !"BLACKLIST".equalsIgnoreCase(plugin.getConfig().getString("worlds.mode", "WHITELIST"));

        String configuredPrimary = plugin.getConfig().getString("worlds.primary", "pylon-world");
        this.primaryWorldName = configuredPrimary == null || configuredPrimary.isBlank() ? "pylon-world" : configuredPrimary;

        Set<String> worlds = new HashSet<>(normalized(plugin.getConfig().getStringList("worlds.list")));
        // In blacklist mode the list names excluded worlds, so the related worlds are not added.
        if (whitelist && plugin.getConfig().getBoolean("worlds.auto-related-worlds", true)) {
            worlds.add(primaryWorldName.toLowerCase(Locale.ROOT));
            worlds.add(getDefaultNetherWorldName().toLowerCase(Locale.ROOT));
            worlds.add(getDefaultEndWorldName().toLowerCase(Locale.ROOT));
        }
        this.configuredWorlds = Set.copyOf(worlds);

        List<String> assignment = plugin.getConfig().getStringList("worlds.assignment-worlds");
        // An empty assignment list falls back to the primary world alone.
        this.assignmentWorlds = assignment.isEmpty()
                ? Set.of(primaryWorldName.toLowerCase(Locale.ROOT))
                : normalized(assignment);

        // Core worlds are only loaded or created once the game has started.
        if (isStarted()) {
            ensureCoreWorlds();
        }
    }

    public void ensureCoreWorlds() {
        ensureWorldLoaded(primaryWorldName, World.Environment.NORMAL);
        if (plugin.getConfig().getBoolean("worlds.auto-related-worlds", true)) {
            ensureWorldLoaded(getDefaultNetherWorldName(), World.Environment.NETHER);
            ensureWorldLoaded(getDefaultEndWorldName(), World.Environment.THE_END);
        }
    }

    /**
     * Returns null for a blank name or when the world could not be loaded or created; a world that
     * is already loaded is still sent to Multiverse registration.
     */
    public World ensureWorldLoaded(String name, World.Environment environment) {
        if (name == null || name.isBlank()) {
            return null;
        }
        World loaded = Bukkit.getWorld(name);
        if (loaded != null) {
            ensureMultiverseRegistration(name, environment, true);
            return loaded;
        }
        createIfMissing(name, environment);
        return Bukkit.getWorld(name);
    }

    public boolean isStarted() {
        return this.started;
    }

    public void setStarted(boolean started) {
        this.started = started;
        this.plugin.getDatabase().setStateLong("game_started", started ? 1L : 0L);
    }

    private void createIfMissing(String name, World.Environment environment) {
        World loaded = Bukkit.getWorld(name);
        if (loaded != null) {
            ensureMultiverseRegistration(name, environment, true);
            return;
        }

        // When Multiverse has produced the world, Bukkit creation is skipped.
        if (ensureMultiverseRegistration(name, environment, false)) {
            return;
        }

        WorldCreator creator = new WorldCreator(name).environment(environment);
        String seedValue = plugin.getConfig().getString("worlds.generation.seed", "random");
        // A numeric seed is used as given and any other text uses its hashCode, so "12345" seeds
        // 12345 and "abc" seeds "abc".hashCode(); a blank seed or "random" leaves the seed unset.
        if (seedValue != null && !seedValue.isBlank() && !"random".equalsIgnoreCase(seedValue)) {
            try {
                creator.seed(Long.parseLong(seedValue.trim()));
            } catch (NumberFormatException ignored) {
                creator.seed(seedValue.hashCode());
            }
        }

        World world = Bukkit.createWorld(creator);
        if (world == null) {
            plugin.getLogger().warning("Could not create/load Pylon Wars world " + name + ".");
        } else {
            plugin.getLogger().info("Created Pylon Wars world " + name + " (" + environment + ").");
        }
    }

    private boolean ensureMultiverseRegistration(String name, World.Environment environment, boolean alreadyLoaded) {
        // Returns false when Multiverse-Core is not enabled, which sends createIfMissing to
        // Bukkit.createWorld.
        if (!Bukkit.getPluginManager().isPluginEnabled("Multiverse-Core")) {
            return false;
        }

        // Environments other than NETHER and THE_END, such as CUSTOM, are passed to Multiverse as
        // normal.
        String environmentName = switch (environment) {
            case NETHER -> "nether";
            case THE_END -> "the_end";
            default -> "normal";
        };

        if (alreadyLoaded) {
            plugin.getLogger().info("Ensuring existing Pylon Wars world is registered with Multiverse: " + name);
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "mv import " + name + " " + environmentName + " --skip-folder-check");
            // For a world that is already loaded, the import only registers it, so true is
            // returned without checking the result.
            return true;
        }

        // Try loading through Multiverse first, then importing, then creating, before falling back to Bukkit#createWorld.
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "mv load " + name + " --skip-folder-check");
        if (Bukkit.getWorld(name) != null) {
            plugin.getLogger().info("Loaded existing Multiverse Pylon Wars world: " + name);
            return true;
        }

        File folder = new File(Bukkit.getWorldContainer(), name);
        // Import is tried only when the game has started or a folder with the world's name exists
        // in the world container.
        if (isStarted() || folder.exists()) {
            plugin.getLogger().info("Importing existing Pylon Wars world into Multiverse: " + name);
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "mv import " + name + " " + environmentName + " --skip-folder-check");
            if (Bukkit.getWorld(name) != null) {
                return true;
            }
        }

        String command = "mv create " + name + " " + environmentName;
        String seedValue = plugin.getConfig().getString("worlds.generation.seed", "random");
        if (seedValue != null && !seedValue.isBlank() && !"random".equalsIgnoreCase(seedValue)) {
            // Spaces become underscores so the seed stays a single command argument; "my seed" is
            // sent as "my_seed".
            command += " --seed " + seedValue.trim().replace(" ", "_");
        }

        plugin.getLogger().info("Creating Pylon Wars world through Multiverse: " + name);
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);

        if (Bukkit.getWorld(name) != null) {
            return true;
        }

        // A final import covers the case where create left a folder behind without loading the
        // world.
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "mv import " + name + " " + environmentName + " --skip-folder-check");
        if (Bukkit.getWorld(name) != null) {
            return true;
        }

        plugin.getLogger().warning("Multiverse could not load/register " + name + "; falling back to Bukkit world handling.");
        return false;
    }

    public boolean isFactionWorld(World world) {
        // Before the game starts, no world counts as a faction world, in either mode.
        if (world == null || !isStarted()) {
            return false;
        }
        boolean listed = configuredWorlds.contains(world.getName().toLowerCase(Locale.ROOT));
        // In whitelist mode only listed worlds count; in blacklist mode every world that is not
        // listed counts.
        return this.whitelist ? listed : !listed;
    }

    public boolean isAssignmentWorld(World world) {
        return world != null && assignmentWorlds.contains(world.getName().toLowerCase(Locale.ROOT));
    }

    public boolean isCoreWorld(World world) {
        if (world == null) {
            return false;
        }
        String name = world.getName();
        // Compares names case-insensitively against the primary world and the two derived names,
        // whatever the configured list or the started flag.
        return name.equalsIgnoreCase(primaryWorldName)
                || name.equalsIgnoreCase(getDefaultNetherWorldName())
                || name.equalsIgnoreCase(getDefaultEndWorldName());
    }

    public World getPrimaryWorld() {
        return Bukkit.getWorld(primaryWorldName);
    }

    public World getNetherWorld() {
        return Bukkit.getWorld(getDefaultNetherWorldName());
    }

    public World getEndWorld() {
        return Bukkit.getWorld(getDefaultEndWorldName());
    }

    public boolean isWhitelist() {
        return this.whitelist;
    }

    public String getPrimaryWorldName() {
        return primaryWorldName;
    }

    public String getDefaultNetherWorldName() {
        // Companion world names are always derived from the primary name, so "pylon-world" gives
        // "pylon-world_nether".
        return primaryWorldName + "_nether";
    }

    public String getDefaultEndWorldName() {
        return primaryWorldName + "_the_end";
    }

    public Set<String> getConfiguredWorldNames() {
        return this.configuredWorlds;
    }

    public Set<String> getAssignmentWorldNames() {
        return this.assignmentWorlds;
    }

    /**
     * Lowercases with Locale.ROOT so results do not depend on the server's locale; duplicates
     * collapse and the returned set cannot be changed.
     */
    private Set<String> normalized(Iterable<String> values) {
        Set<String> result = new HashSet<>();
        for (String value : values) {
            result.add(value.toLowerCase(Locale.ROOT));
        }
        return Set.copyOf(result);
    }
}
