// Stand-in for the Paper server: the plug-in manager (plugin.yml loading, enable/disable, the event bus).
package standin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    /** plugin.yml's name, main class and version. */
    record Meta(String name, String main, String version) implements PluginMeta {
        @Override public String getName() { return name; }
        @Override public String getVersion() { return version; }
    }

    void add(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    Collection<Plugin> plugins() {
        return plugins.values();
    }

    /** The `default:` of a permission declared in a plugin.yml (op, true, false, not op), or null. */
    String permissionDefault(String permission) {
        return permissionDefaults.get(permission.toLowerCase());
    }

    /** Loads the plug-in described by the plugin.yml on this class loader, as Paper does: init, onLoad, commands. */
    @SuppressWarnings("unchecked")
    JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("plugin.yml not found on the classpath (run mvn compile first)");
            yml = new Yaml().load(in);
        }
        Meta meta = new Meta(String.valueOf(yml.get("name")), String.valueOf(yml.get("main")), String.valueOf(yml.get("version")));
        JavaPlugin plugin = (JavaPlugin) Class.forName(meta.main(), true, loader).getDeclaredConstructor().newInstance();
        File dataFolder = server.dir().resolve("plugins").resolve(meta.name()).toFile();
        plugin.init(server, meta, dataFolder, loader);
        server.attachLogger(plugin.getLogger());
        add(plugin);
        plugin.onLoad();
        Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of());
        permissions.forEach((name, body) -> permissionDefaults.put(name.toLowerCase(),
                body == null || body.get("default") == null ? "op" : String.valueOf(body.get("default")).toLowerCase()));
        // Commands are registered at load time, so they exist even when enabling then fails,
        // unlike Paper, which registers a plugin.yml's commands only as it enables the plug-in.
        Map<String, Map<String, Object>> commands = (Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of());
        commands.forEach((name, body) -> {
            PluginCommand command = new PluginCommand(name, plugin);
            if (body != null) {
                Object aliases = body.get("aliases");
                if (aliases instanceof List<?> list) command.setAliases(list.stream().map(String::valueOf).toList());
                else if (aliases != null) command.setAliases(List.of(String.valueOf(aliases)));
                if (body.get("usage") != null) command.setUsage(String.valueOf(body.get("usage")));
                if (body.get("permission") != null) command.setPermission(String.valueOf(body.get("permission")));
            }
            server.registerCommand(command);
        });
        return plugin;
    }

    /**
     * No PluginEnableEvent is fired here, unlike Paper, which calls one once the plug-in is
     * enabled.
     */
    void enable(Plugin plugin) {
        if (plugin instanceof JavaPlugin java) {
            server.log(Level.INFO, "Enabling " + plugin.getName() + " v" + java.getPluginMeta().getVersion(), null);
            try {
                java.setEnabled(true);
            } catch (Throwable ex) {
                server.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), ex);
                disablePlugin(plugin);
            }
        } else if (plugin instanceof HostPlugin host) host.setEnabled(true);
    }

    /**
     * No PluginDisableEvent is fired here, unlike Paper, which calls one while disabling the
     * plug-in.
     */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        if (plugin instanceof JavaPlugin java) {
            server.log(Level.INFO, "Disabling " + plugin.getName(), null);
            try {
                java.setEnabled(false);
            } catch (Throwable ex) {
                server.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), ex);
            }
        } else if (plugin instanceof HostPlugin host) host.setEnabled(false);
        server.getScheduler().cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Throws IllegalStateException, where Bukkit throws IllegalPluginAccessException, so code
        // that catches that specific type will not catch this one.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) continue;
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                server.log(Level.SEVERE, plugin.getName() + " attempted to register an invalid EventHandler method signature \"" + method + "\"", null);
                continue;
            }
            Class<? extends Event> type = params[0].asSubclass(Event.class);
            method.setAccessible(true);
            EventExecutor executor = (target, event) -> {
                if (!type.isInstance(event)) return;
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException ex) {
                    throw new EventException(ex.getCause());
                } catch (Throwable ex) {
                    throw new EventException(ex);
                }
            };
            handlerList(type).register(new RegisteredListener(listener, executor, handler.priority(), plugin, handler.ignoreCancelled()));
        }
    }

    /** The handler list of the nearest class (the type or a superclass) that declares a static getHandlerList(). */
    private static HandlerList handlerList(Class<? extends Event> type) {
        for (Class<?> c = type; c != null && Event.class.isAssignableFrom(c) && c != Event.class; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod("getHandlerList");
                if (!Modifier.isStatic(method.getModifiers())) continue;
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException ignored) {
                // try the superclass
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("Cannot read the handler list of " + c.getName(), ex);
            }
        }
        throw new IllegalStateException("Unable to find handler list for event " + type.getName() + ". Static getHandlerList method required!");
    }

    /**
     * Listeners run on the calling thread with no check of the event's asynchronous flag, unlike
     * Paper, which throws IllegalStateException when an asynchronous event is called from the main
     * thread or a synchronous one from another thread.
     */
    public void callEvent(Event event) {
        for (RegisteredListener listener : event.getHandlers().getRegisteredListeners()) {
            if (!listener.getPlugin().isEnabled()) continue;
            try {
                listener.callEvent(event);
            } catch (EventException ex) {
                server.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + listener.getPlugin().getName(), ex.getCause());
            } catch (Throwable ex) {
                server.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + listener.getPlugin().getName(), ex);
            }
        }
    }

    /** Disables every plug-in, last loaded first. */
    void disableAll() {
        List<Plugin> reversed = new ArrayList<>(plugins.values());
        java.util.Collections.reverse(reversed);
        for (Plugin plugin : reversed) disablePlugin(plugin);
    }
}
