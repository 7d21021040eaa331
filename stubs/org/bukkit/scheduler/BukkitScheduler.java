// Stand-in for the Paper/Bukkit API (no registry serves it): only the members this project calls.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

/**
 * Counts ticks: whoever runs the server calls tick() (20 times a second on a real server). A task
 * runs on the first tick at or after its delay, and never sooner than the next tick.
 */
public class BukkitScheduler {
    private static final class Task {
        final Runnable runnable;
        final long period;
        long due;

        Task(Runnable runnable, long due, long period) {
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    private synchronized void schedule(Runnable runnable, long delay, long period) {
        tasks.add(new Task(runnable, currentTick + Math.max(delay, 1), period));
    }

    public void runTask(Plugin plugin, Runnable task) { schedule(task, 1, -1); }
    public void runTaskLater(Plugin plugin, Runnable task, long delay) { schedule(task, delay, -1); }
    public void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { schedule(task, delay, period); }

    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        Thread thread = new Thread(task, "Server async task");
        thread.setDaemon(true);
        thread.start();
    }

    /** Advances one tick and runs the tasks due on it. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task task : tasks) {
                if (task.due <= currentTick) due.add(task);
            }
            tasks.removeAll(due);
        }
        for (Task task : due) {
            task.runnable.run();
            if (task.period > 0) {
                task.due = currentTick + task.period;
                synchronized (this) { tasks.add(task); }
            }
        }
    }
}
