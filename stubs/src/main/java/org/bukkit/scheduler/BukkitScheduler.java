// Stand-in for the Bukkit API: the server's main thread at 20 ticks a second, and tasks off it.
package org.bukkit.scheduler;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler extends ScheduledThreadPoolExecutor {
    private static final long TICK_MILLIS = 50;

    public BukkitScheduler() {
        super(1, task -> new Thread(task, "Server thread"));
    }

    private static Runnable logged(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        };
    }

    public void runTask(JavaPlugin plugin, Runnable task) {
        schedule(logged(task), TICK_MILLIS, TimeUnit.MILLISECONDS);
    }

    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delayTicks, long periodTicks) {
        scheduleAtFixedRate(logged(task), delayTicks * TICK_MILLIS, periodTicks * TICK_MILLIS, TimeUnit.MILLISECONDS);
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        // Bukkit returns a task that can be cancelled and runs it on a pooled thread; here each
        // task gets a new thread and nothing is returned.
        new Thread(task).start();
    }
}
