// Stand-in for the Paper server: the server itself, its console, commands, worlds and players registry, and main().
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.UnsafeValues;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.ScoreboardManager;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server {
    private final Path dir;
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, String> seen = new LinkedHashMap<>();
    private final Set<UUID> ops = new LinkedHashSet<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final ConsoleCommandSender console = new Console();
    private final StandInScoreboard mainScoreboard = new StandInScoreboard();
    private final ScoreboardManager scoreboardManager = () -> mainScoreboard;
    private final ItemFactory itemFactory = new StandInItemFactory();
    private final UnsafeValues unsafe = new StandInUnsafe();
    private final LogHandler logHandler = new LogHandler();
    private final List<Logger> loggers = new ArrayList<>();
    private List<String> collected;
    private boolean echo;
    private boolean stopping;
    private boolean stopped;

    private StandInServer(Path dir) {
        this.dir = dir.toAbsolutePath().normalize();
    }

    /** Creates the server in dir, the default world "world", the host plug-ins named, and loads and enables the plug-in on the classpath. */
    public static StandInServer start(Path dir, List<String> hostPlugins) {
        return start(dir, hostPlugins, false);
    }

    private static StandInServer start(Path dir, List<String> hostPlugins, boolean echo) {
        StandInServer server = new StandInServer(dir);
        server.echo = echo;
        Bukkit.setServer(server);
        try {
            Files.createDirectories(server.dir);
            server.loadPlayers();
            // Only the overworld is created, unlike Paper, which by default also loads a nether
            // and an end world beside it.
            server.createWorld(new WorldCreator("world"));
            for (String name : hostPlugins) {
                if (name.isBlank()) continue;
                HostPlugin plugin = HostPlugin.install(server, name.strip());
                if (plugin == null) server.print("[WARNING] Unknown host plug-in '" + name.strip() + "' (known: PlaceholderAPI, Multiverse-Core, Multiverse-Inventories, Multiverse-NetherPortals)");
                else server.pluginManager.add(plugin);
            }
            server.loadPlugins();
        } catch (Exception ex) {
            server.log(Level.SEVERE, "Could not start the server", ex);
        }
        return server;
    }

    public static void main(String[] args) throws IOException {
        Path dir = Path.of("run");
        List<String> hostPlugins = List.of();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--dir") && i + 1 < args.length) dir = Path.of(args[++i]);
            else if (args[i].equals("--plugins") && i + 1 < args.length) hostPlugins = List.of(args[++i].split(","));
            else {
                System.out.println("Usage: StandInServer [--dir DIR] [--plugins A,B]");
                return;
            }
        }
        StandInServer server = start(dir, hostPlugins, true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !server.stopped; line = in.readLine()) {
            if (line.isBlank()) continue;
            System.out.println("> " + line.strip());
            server.run(line);
        }
        server.stop();
    }

    // ---- output and logging

    /** Every output line passes here: collected for run() and echoed when started from main(). */
    public void print(String line) {
        if (collected != null) collected.add(line);
        if (echo) System.out.println(line);
    }

    void log(Level level, String message, Throwable thrown) {
        print("[" + level.getName() + "] " + message);
        if (thrown != null) {
            StringWriter trace = new StringWriter();
            thrown.printStackTrace(new PrintWriter(trace));
            for (String line : trace.toString().split("\\R")) print("    " + line);
        }
    }

    /** Routes a plug-in's logger to print(), and only there. */
    void attachLogger(Logger logger) {
        for (Handler handler : logger.getHandlers()) if (handler instanceof LogHandler) logger.removeHandler(handler);
        logger.setUseParentHandlers(false);
        logger.addHandler(logHandler);
        loggers.add(logger);
    }

    private final class LogHandler extends Handler {
        private final SimpleFormatter formatter = new SimpleFormatter();

        @Override
        public void publish(LogRecord record) {
            if (isLoggable(record)) log(record.getLevel(), formatter.formatMessage(record), record.getThrown());
        }

        @Override public void flush() { }
        @Override public void close() { }
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    // ---- the console

    /** Runs one console line and returns the lines it printed. Never throws. */
    public synchronized List<String> run(String line) {
        List<String> outer = collected;
        List<String> out = new ArrayList<>();
        collected = out;
        try {
            execute(line.stripLeading());
        } catch (IllegalArgumentException ex) {
            print("[error] " + ex.getMessage());
        } catch (Throwable ex) {
            log(Level.SEVERE, "Error running '" + line.strip() + "': " + ex, ex);
        } finally {
            collected = outer;
            if (outer != null) outer.addAll(out);
        }
        return out;
    }

    private void execute(String line) {
        if (line.isEmpty()) return;
        String[] words = line.split("\\s+");
        String verb = words[0];
        if (stopped && !verb.equals("stop")) {
            print("[error] The server is stopped.");
            return;
        }
        switch (verb) {
            case "join" -> {
                if (need(words, 2, "join NAME")) join(words[1]);
                return;
            }
            case "quit" -> {
                if (need(words, 2, "quit NAME [disconnected|timed_out|kicked]")) quit(words[1], words.length > 2 ? words[2] : "disconnected");
                return;
            }
            case "op" -> {
                if (need(words, 2, "op NAME")) op(words[1]);
                return;
            }
            case "tick" -> {
                tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                return;
            }
            case "give" -> {
                StandInPlayer player = need(words, 3, "give NAME MATERIAL [AMOUNT]") ? onlinePlayer(words[1]) : null;
                if (player != null) Actions.give(this, player, words[2], words.length > 3 ? Integer.parseInt(words[3]) : 1);
                return;
            }
            case "tp" -> {
                StandInPlayer player = need(words, 6, "tp NAME WORLD X Y Z [YAW PITCH]") ? onlinePlayer(words[1]) : null;
                if (player != null) Actions.tp(this, player, Arrays.copyOfRange(words, 2, words.length));
                return;
            }
            case "block" -> {
                if (need(words, 5, "block WORLD X Y Z")) Actions.block(this, words[1], Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
                return;
            }
            case "entities" -> {
                if (need(words, 2, "entities WORLD")) Actions.entities(this, words[1]);
                return;
            }
            case "stop" -> {
                stop();
                return;
            }
            case "tablist" -> {
                for (StandInPlayer player : List.copyOf(online.values())) print(tabList(player));
                return;
            }
            case "reload" -> {
                reload();
                return;
            }
            case "tab" -> {
                StandInPlayer player = need(words, 3, "tab NAME /command partial") ? onlinePlayer(words[1]) : null;
                if (player != null) print(String.join(", ", tabComplete(player, line.split("\\s+", 3)[2])));
                return;
            }
            default -> {
            }
        }
        if (Physics.run(this, words)) return;
        if (verb.endsWith(":") && verb.length() > 1) {
            StandInPlayer player = onlinePlayer(verb.substring(0, verb.length() - 1));
            if (player == null) return;
            String text = line.substring(verb.length()).strip();
            if (text.startsWith("/")) {
                if (!dispatchCommand(player, text.substring(1))) unknownCommand(player);
            } else chat(player, text);
            return;
        }
        StandInPlayer player = words.length > 1 ? player(verb) : null;
        if (player != null && Actions.run(this, player, words[1], Arrays.copyOfRange(words, 2, words.length))) return;
        if (!dispatchCommand(console, line)) unknownCommand(console);
    }

    private boolean need(String[] words, int count, String usage) {
        if (words.length >= count) return true;
        print("[error] Usage: " + usage);
        return false;
    }

    private StandInPlayer onlinePlayer(String name) {
        StandInPlayer player = player(name);
        if (player == null) print("[error] " + name + " is not online.");
        return player;
    }

    private static void unknownCommand(CommandSender sender) {
        sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help.", NamedTextColor.RED));
    }

    private void join(String name) {
        if (player(name) != null) {
            print("[error] " + name + " is already online.");
            return;
        }
        StandInPlayer player = new StandInPlayer(this, name);
        online.put(name.toLowerCase(Locale.ROOT), player);
        registerSeen(player);
        if (ops.contains(player.getUniqueId())) player.setOp(true);
        // Only PlayerJoinEvent is fired, unlike Paper, which fires AsyncPlayerPreLoginEvent and
        // PlayerLoginEvent before it.
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void quit(String name, String reason) {
        StandInPlayer player = onlinePlayer(name);
        if (player == null) return;
        PlayerQuitEvent.QuitReason quitReason = switch (reason.toLowerCase(Locale.ROOT)) {
            case "timed_out" -> PlayerQuitEvent.QuitReason.TIMED_OUT;
            case "kicked" -> PlayerQuitEvent.QuitReason.KICKED;
            default -> PlayerQuitEvent.QuitReason.DISCONNECTED;
        };
        pluginManager.callEvent(new PlayerQuitEvent(player, quitReason));
        online.remove(player.getName().toLowerCase(Locale.ROOT));
    }

    /** `tablist NAME: 'LIST NAME' TEAM prefix='PREFIX' color=COLOUR`, or `... no team`: the main scoreboard team holding the name. */
    private String tabList(StandInPlayer player) {
        String line = "tablist " + player.getName() + ": '" + plain(player.playerListName()) + "' ";
        StandInScoreboard.StandInTeam team = mainScoreboard.entryTeam(player.getName());
        if (team == null) return line + "no team";
        return line + team.name + " prefix='" + (team.prefix == null ? "" : plain(team.prefix)) + "' color="
                + (team.color == null ? "none" : NamedTextColor.NAMES.key(team.color));
    }

    /** Paper's `reload confirm`: disables every plug-in, drops the plug-in and its commands, loads it anew and enables them all, players staying online. */
    private void reload() {
        print("[INFO] Reloading the plug-ins");
        pluginManager.disableAll();
        commands.values().removeIf(command -> command.getPlugin() instanceof JavaPlugin);
        pluginManager.plugins().removeIf(plugin -> plugin instanceof JavaPlugin);
        try {
            loadPlugins();
        } catch (Exception ex) {
            log(Level.SEVERE, "Could not reload the plug-ins", ex);
        }
        print("[INFO] Reload complete.");
    }

    /** Loads the plug-in on the classpath, then enables the host plug-ins and it. */
    private void loadPlugins() throws Exception {
        // No ServerLoadEvent follows, unlike Paper, which fires one with type STARTUP or RELOAD
        // once the plug-ins are enabled.
        JavaPlugin plugin = pluginManager.load(StandInServer.class.getClassLoader());
        for (Plugin each : List.copyOf(pluginManager.plugins())) if (each != plugin) pluginManager.enable(each);
        pluginManager.enable(plugin);
    }

    private void op(String name) {
        StandInPlayer player = player(name);
        UUID id = player != null ? player.getUniqueId() : offlineId(name);
        ops.add(id);
        if (player != null) player.setOp(true);
        savePlayers();
        print("[console] Made " + (player != null ? player.getName() : name) + " a server operator");
    }

    /** Advances n ticks: each runs the due scheduler tasks, then ticks every world. */
    public void tick(int n) {
        for (int i = 0; i < n && !stopped; i++) {
            scheduler.tick();
            for (StandInWorld world : List.copyOf(worlds.values())) world.tick();
        }
    }

    private void chat(StandInPlayer player, String text) {
        // The event is fired on the console's thread although flagged asynchronous, and the line
        // below is always "<name> message" sent to every online player, unlike Paper, which fires
        // AsyncChatEvent off the main thread and renders the message through the event's renderer
        // for each viewer in its viewer set.
        AsyncChatEvent event = new AsyncChatEvent(true, player, Component.text(text));
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        Component line = Component.text("<" + player.getName() + "> ").append(event.message());
        for (StandInPlayer each : List.copyOf(online.values())) each.sendMessage(line);
    }

    private List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = (commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        // Returns nothing while the first word is still being typed, unlike Paper, which then
        // completes the command labels the sender may use.
        if (command == null || parts.length < 2 || !permitted(sender, command)) return List.of();
        List<String> completions = command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return completions == null ? List.of() : completions;
    }

    private static boolean permitted(CommandSender sender, Command command) {
        String permission = command.getPermission();
        if (permission == null || permission.isEmpty()) return true;
        for (String node : permission.split(";")) if (sender.hasPermission(node)) return true;
        return false;
    }

    // ---- commands and permissions

    /** Registers a plug-in command under its name, its aliases and plugin:name, without replacing an earlier one. */
    void registerCommand(PluginCommand command) {
        String prefix = command.getPlugin().getName().toLowerCase(Locale.ROOT) + ":";
        List<String> labels = new ArrayList<>();
        labels.add(command.getName());
        labels.addAll(command.getAliases());
        for (String label : labels) {
            String key = label.toLowerCase(Locale.ROOT);
            commands.putIfAbsent(key, command);
            commands.putIfAbsent(prefix + key, command);
        }
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = (commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).split(" ");
        if (parts.length == 0) return false;
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) return false;
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable ex) {
            log(Level.SEVERE, "Command exception: /" + commandLine, ex.getCause() != null ? ex.getCause() : ex);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command", NamedTextColor.RED));
        }
        return true;
    }

    /** Whether a player without op has the permission: the plugin.yml default (true, not op), else only ops have it. */
    public boolean permissionDefault(String permission, boolean op) {
        String value = pluginManager.permissionDefault(permission);
        if (value == null) return op;
        return switch (value) {
            case "true" -> true;
            case "op" -> op;
            case "not op", "notop", "!op" -> !op;
            default -> false;
        };
    }

    private final class Console implements ConsoleCommandSender {

        @Override
        public boolean hasPermission(String name) {
            // Grants every permission, unlike Paper's console, which is an operator and so still
            // lacks permissions whose default is false.
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            print("[console] " + plain(message));
        }
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    // ---- players

    /** The online player with this name (ignoring case), or null. */
    public StandInPlayer player(String name) {
        return name == null ? null : online.get(name.toLowerCase(Locale.ROOT));
    }

    /** Remembers a player's name and UUID so getOfflinePlayer knows them after a restart. */
    public void registerSeen(StandInPlayer player) {
        if (player.getName().equals(seen.put(player.getUniqueId(), player.getName()))) return;
        savePlayers();
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        return Collections.unmodifiableCollection(online.values());
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandInPlayer player : online.values()) if (player.getUniqueId().equals(id)) return player;
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        return player(name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        return player != null ? player : new StandInOfflinePlayer(this, id, seen.get(id));
    }

    /** By name, as offline-mode Paper does: the online player, else the (offline-mode) UUID of that name. */
    OfflinePlayer offlinePlayer(String name) {
        StandInPlayer player = player(name);
        if (player != null) return player;
        for (Map.Entry<UUID, String> entry : seen.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(name)) return new StandInOfflinePlayer(this, entry.getKey(), entry.getValue());
        }
        return new StandInOfflinePlayer(this, offlineId(name), name);
    }

    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private Path playersFile() {
        return dir.resolve("players.yml");
    }

    @SuppressWarnings("unchecked")
    private void loadPlayers() throws IOException {
        if (!Files.exists(playersFile())) return;
        try (Reader reader = Files.newBufferedReader(playersFile())) {
            Map<String, Object> data = new Yaml().load(reader);
            if (data == null) return;
            ((Map<String, String>) data.getOrDefault("players", Map.of())).forEach((id, name) -> seen.put(UUID.fromString(id), name));
            for (String id : (List<String>) data.getOrDefault("ops", List.of())) ops.add(UUID.fromString(id));
        }
    }

    private void savePlayers() {
        Map<String, Object> data = new LinkedHashMap<>();
        Map<String, String> players = new LinkedHashMap<>();
        seen.forEach((id, name) -> players.put(id.toString(), name));
        data.put("players", players);
        data.put("ops", ops.stream().map(UUID::toString).toList());
        try (Writer writer = Files.newBufferedWriter(playersFile())) {
            new Yaml().dump(data, writer);
        } catch (IOException ex) {
            log(Level.WARNING, "Could not save " + playersFile() + ": " + ex, null);
        }
    }

    // ---- worlds

    /** The loaded world with this name (ignoring case, as Paper's lookup does), or null. */
    public StandInWorld world(String name) {
        return name == null ? null : worlds.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public World getWorld(String name) {
        return world(name);
    }

    @Override
    public List<World> getWorlds() {
        return List.copyOf(worlds.values());
    }

    @Override
    public World createWorld(WorldCreator creator) {
        StandInWorld world = world(creator.name());
        if (world != null) return world;
        world = new StandInWorld(this, creator);
        worlds.put(creator.name().toLowerCase(Locale.ROOT), world);
        return world;
    }

    @Override
    public File getWorldContainer() {
        return dir.toFile();
    }

    // ---- the rest of Server

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return StandInInventory.create(owner, size, title);
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        // Colour, style and flags are dropped here, unlike Paper, whose boss bar keeps them for
        // its getters.
        return new StandInBossBar(this, title);
    }

    @Override
    public ItemFactory getItemFactory() {
        return itemFactory;
    }

    @Override
    public UnsafeValues getUnsafe() {
        return unsafe;
    }

    @Override
    public boolean isStopping() {
        return stopping;
    }

    public Path dir() {
        return dir;
    }

    public long currentTick() {
        return scheduler.currentTick();
    }

    /** Disables the plug-ins, lets the players quit, saves the player data of everyone who played this run, the worlds and the players registry. */
    public void stop() {
        if (stopped) return;
        stopping = true;
        print("[INFO] Stopping the server");
        pluginManager.disableAll();
        for (StandInPlayer player : List.copyOf(online.values())) quit(player.getName(), "kicked");
        try {
            StandInPlayer.saveAll(this);
        } catch (Exception ex) {
            log(Level.SEVERE, "Could not save the player data", ex);
        }
        for (StandInWorld world : worlds.values()) {
            try {
                world.save();
            } catch (Exception ex) {
                log(Level.SEVERE, "Could not save world " + world.getName(), ex);
            }
        }
        savePlayers();
        for (Logger logger : loggers) logger.removeHandler(logHandler);
        stopped = true;
    }
}
