// Stand-in for the Paper server: the scheduler, on a tick counter that only the console's `tick N` advances.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    /** A scheduled task; runs first at tick `next`, then every `period` ticks (none when period < 1). */
    public final class Task implements BukkitTask {
        private final int id;
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private long next;
        private boolean cancelled;

        private Task(Plugin plugin, Runnable runnable, long delay, long period) {
            this.id = nextId++;
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
            this.next = currentTick + Math.max(1, delay);
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(this);
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period == 0 ? 1 : period);
    }

    private Task schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        if (plugin == null || runnable == null) throw new IllegalArgumentException("Plugin and task cannot be null");
        // Throws IllegalStateException, where Bukkit's scheduler throws
        // IllegalPluginAccessException for a disabled plug-in.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task task = new Task(plugin, runnable, delay, period);
        tasks.add(task);
        return task;
    }

    public long currentTick() {
        return currentTick;
    }

    /** Advances one tick and runs the due tasks in the order they are due, then by id. */
    void tick() {
        currentTick++;
        List<Task> due = new ArrayList<>();
        for (Task task : tasks) if (task.next <= currentTick) due.add(task);
        due.sort(Comparator.comparingLong((Task task) -> task.next).thenComparingInt(task -> task.id));
        for (Task task : due) {
            if (task.cancelled) continue;
            if (task.period > 0) task.next += task.period;
            else {
                task.cancelled = true;
                tasks.remove(task);
            }
            try {
                task.runnable.run();
            } catch (Throwable ex) {
                server.log(Level.WARNING, "Task #" + task.id + " for " + task.plugin.getName() + " generated an exception", ex);
            }
        }
    }

    void cancelTasks(Plugin plugin) {
        for (Task task : List.copyOf(tasks)) if (task.plugin == plugin) task.cancel();
    }
}
