// Stand-in for the Paper server API: runs tasks on the server's ticks (20 a second); asynchronous ones too.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private static final class Task {
        private final Runnable runnable;
        private final long period;
        private long nextTick;

        private Task(Runnable runnable, long nextTick, long period) {
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.period = period;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    /** Advances one tick and runs the tasks due; a failing task is logged, as a server does. */
    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.nextTick > currentTick) {
                continue;
            }
            if (task.period > 0) {
                task.nextTick += task.period;
            } else {
                tasks.remove(task);
            }
            try {
                task.runnable.run();
            } catch (RuntimeException e) {
                Bukkit.getServer().log("Task failed", e);
            }
        }
    }

    /**
     * The plugin argument is ignored, so null passes, whereas Paper throws
     * IllegalArgumentException for a null plugin.
     */
    private void schedule(Runnable runnable, long delay, long period) {
        tasks.add(new Task(runnable, currentTick + Math.max(1, delay), period));
    }

    public void runTask(JavaPlugin plugin, Runnable runnable) {
        schedule(runnable, 1, 0);
    }

    public void runTaskLater(JavaPlugin plugin, Runnable runnable, long delay) {
        schedule(runnable, delay, 0);
    }

    public void runTaskTimer(JavaPlugin plugin, Runnable runnable, long delay, long period) {
        schedule(runnable, delay, period);
    }

    /**
     * Runs on the ticking thread like a normal task, whereas Paper runs asynchronous tasks on a
     * separate thread.
     */
    public void runTaskAsynchronously(JavaPlugin plugin, Runnable runnable) {
        schedule(runnable, 1, 0);
    }

    public void runTaskTimerAsynchronously(JavaPlugin plugin, Runnable runnable, long delay, long period) {
        schedule(runnable, delay, period);
    }
}
