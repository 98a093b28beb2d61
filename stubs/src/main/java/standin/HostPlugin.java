// Stand-in for the Paper server: the host plug-ins PlaceholderAPI, Multiverse-Core, Multiverse-Inventories and Multiverse-NetherPortals.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

/** A plug-in the host pretends to have: a name, a data folder, and for two of them a console command. */
final class HostPlugin implements Plugin {
    static final String PAPI = "PlaceholderAPI", MV_CORE = "Multiverse-Core";
    private final StandInServer server;
    private final String name;
    private final File dataFolder;
    private boolean enabled;
    /** Multiverse-Core's known worlds (name -> environment, seed), kept in its worlds.yml. */
    private final Map<String, Map<String, Object>> mvWorlds = new LinkedHashMap<>();

    private HostPlugin(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.dataFolder = server.dir().resolve("plugins").resolve(name).toFile();
    }

    /** Installs a known host plug-in (and its command), or returns null for an unknown name. */
    static HostPlugin install(StandInServer server, String name) throws IOException {
        if (!name.equals(PAPI) && !name.equals(MV_CORE) && !name.equals("Multiverse-Inventories") && !name.equals("Multiverse-NetherPortals")) return null;
        HostPlugin plugin = new HostPlugin(server, name);
        Files.createDirectories(plugin.dataFolder.toPath());
        if (name.equals(PAPI)) {
            PluginCommand papi = new PluginCommand("papi", plugin);
            papi.setUsage("/papi parse <player> <text>");
            papi.setPermission("placeholderapi.admin");
            papi.setExecutor((sender, command, label, args) -> plugin.papi(sender, args));
            server.registerCommand(papi);
        } else if (name.equals(MV_CORE)) {
            plugin.loadMvWorlds();
            PluginCommand mv = new PluginCommand("mv", plugin);
            mv.setUsage("/mv <create|load|import> <world> [normal|nether|the_end] [--seed S] [--skip-folder-check]");
            mv.setPermission("multiverse.core.admin");
            mv.setExecutor((sender, command, label, args) -> plugin.mv(sender, args));
            server.registerCommand(mv);
        }
        return plugin;
    }

    @Override public File getDataFolder() { return dataFolder; }
    @Override public boolean isEnabled() { return enabled; }
    @Override public String getName() { return name; }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Multiverse-Core loads the worlds it knows when it is enabled.
        if (enabled && name.equals(MV_CORE)) {
            new LinkedHashMap<>(mvWorlds).forEach(this::load);
        }
        // PlaceholderAPI forgets the expansions when it goes away (a restart in the same JVM registers them again).
        if (!enabled && name.equals(PAPI)) PlaceholderAPI.unregisterAll();
    }

    private boolean papi(CommandSender sender, String[] args) {
        if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) return false;
        OfflinePlayer target = args[1].equalsIgnoreCase("me") && sender instanceof Player self ? self : server.offlinePlayer(args[1]);
        String text = String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length));
        sender.sendMessage(Component.text(PlaceholderAPI.setPlaceholders(target, text)));
        return true;
    }

    private boolean mv(CommandSender sender, String[] args) {
        if (args.length < 2) return false;
        String sub = args[0].toLowerCase(Locale.ROOT), world = args[1];
        World.Environment environment = null;
        Long seed = null;
        boolean skipFolderCheck = false;
        for (int i = 2; i < args.length; i++) {
            String arg = args[i].toLowerCase(Locale.ROOT);
            if (arg.equals("--seed") && i + 1 < args.length) seed = parseSeed(args[++i]);
            else if (arg.equals("--skip-folder-check")) skipFolderCheck = true;
            else if (arg.equals("normal")) environment = World.Environment.NORMAL;
            else if (arg.equals("nether")) environment = World.Environment.NETHER;
            else if (arg.equals("the_end") || arg.equals("end")) environment = World.Environment.THE_END;
            else return reply(sender, "Unknown argument '" + args[i] + "'.");
        }
        World loaded = server.getWorld(world);
        boolean folder = StandInWorld.exists(server.dir(), world);
        switch (sub) {
            case "create" -> {
                if (loaded != null || folder) return reply(sender, "World '" + world + "' already exists.");
                create(world, environment == null ? World.Environment.NORMAL : environment, seed);
                return reply(sender, "Created world '" + world + "'.");
            }
            case "import" -> {
                if (loaded != null) {
                    remember(world, loaded.getEnvironment(), null);
                    return reply(sender, "World '" + world + "' is already loaded; it is now managed by Multiverse.");
                }
                if (!folder && !skipFolderCheck) return reply(sender, "No world folder named '" + world + "' to import.");
                create(world, environment == null ? World.Environment.NORMAL : environment, null);
                return reply(sender, "Imported world '" + world + "'.");
            }
            case "load" -> {
                if (loaded != null) return reply(sender, "World '" + world + "' is already loaded.");
                Map<String, Object> known = mvWorlds.get(world);
                if (known == null) return reply(sender, "World '" + world + "' is not known to Multiverse; import it first.");
                load(world, known);
                return reply(sender, "Loaded world '" + world + "'.");
            }
            default -> {
                return false;
            }
        }
    }

    private void create(String world, World.Environment environment, Long seed) {
        WorldCreator creator = new WorldCreator(world).environment(environment);
        if (seed != null) creator.seed(seed);
        server.createWorld(creator);
        remember(world, environment, creator.seed());
    }

    private void load(String world, Map<String, Object> known) {
        Object seed = known.get("seed");
        create(world, World.Environment.valueOf(String.valueOf(known.get("environment"))), seed instanceof Number n ? n.longValue() : null);
    }

    private static long parseSeed(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException ex) {
            return text.hashCode();
        }
    }

    private static boolean reply(CommandSender sender, String message) {
        sender.sendMessage(Component.text(message));
        return true;
    }

    private Path mvWorldsFile() {
        return dataFolder.toPath().resolve("worlds.yml");
    }

    @SuppressWarnings("unchecked")
    private void loadMvWorlds() throws IOException {
        if (!Files.exists(mvWorldsFile())) return;
        try (Reader reader = Files.newBufferedReader(mvWorldsFile())) {
            Map<String, Map<String, Object>> data = new Yaml().load(reader);
            if (data != null) mvWorlds.putAll(data);
        }
    }

    /**
     * Only the environment and the seed are kept for each world here, whereas Multiverse-Core's
     * worlds.yml holds many more properties per world.
     */
    private void remember(String world, World.Environment environment, Long seed) {
        Map<String, Object> entry = new LinkedHashMap<>(mvWorlds.getOrDefault(world, Map.of()));
        entry.put("environment", environment.name());
        if (seed != null) entry.put("seed", seed);
        mvWorlds.put(world, entry);
        try (Writer writer = Files.newBufferedWriter(mvWorldsFile())) {
            new Yaml().dump(mvWorlds, writer);
        } catch (IOException ex) {
            reply(server.getConsoleSender(), "Could not save " + mvWorldsFile() + ": " + ex.getMessage());
        }
    }
}
