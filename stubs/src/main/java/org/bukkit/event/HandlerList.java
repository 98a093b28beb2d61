// Stand-in for Paper's API (org.bukkit): only the members Pylon Wars calls.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The listeners of one event type, kept sorted by priority. Every instance is remembered for unregisterAll. */
public class HandlerList {
    private static final List<HandlerList> ALL = new ArrayList<>();
    private final Map<EventPriority, List<RegisteredListener>> slots = new EnumMap<>(EventPriority.class);
    private RegisteredListener[] baked;

    public HandlerList() {
        for (EventPriority priority : EventPriority.values()) slots.put(priority, new ArrayList<>());
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public synchronized void register(RegisteredListener listener) {
        List<RegisteredListener> slot = slots.get(listener.getPriority());
        if (slot.contains(listener)) throw new IllegalStateException("This listener is already registered to priority " + listener.getPriority());
        slot.add(listener);
        baked = null;
    }

    public synchronized void unregister(Plugin plugin) {
        boolean changed = false;
        for (List<RegisteredListener> slot : slots.values()) changed |= slot.removeIf(listener -> listener.getPlugin().equals(plugin));
        if (changed) baked = null;
    }

    /** Listeners in the order they are called. */
    public synchronized RegisteredListener[] getRegisteredListeners() {
        if (baked == null) {
            List<RegisteredListener> all = new ArrayList<>();
            for (List<RegisteredListener> slot : slots.values()) all.addAll(slot);
            baked = all.toArray(new RegisteredListener[0]);
        }
        return baked;
    }

    public static void unregisterAll(Plugin plugin) {
        synchronized (ALL) {
            for (HandlerList list : ALL) list.unregister(plugin);
        }
    }
}
