package org.bukkit.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for Bukkit's scheduler: async tasks and timers on a thread pool, 20 ticks a second. */
public final class BukkitScheduler {
    private static final long MILLIS_PER_TICK = 50;
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4, task -> {
        Thread thread = new Thread(task, "Scheduler");
        thread.setDaemon(true);
        return thread;
    });

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        pool.execute(task);
    }

    public void runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delayTicks, long periodTicks) {
        // Timers follow wall-clock milliseconds here, not server ticks, so a lagging server
        // doesn't slow them.
        pool.scheduleAtFixedRate(task, delayTicks * MILLIS_PER_TICK, periodTicks * MILLIS_PER_TICK, TimeUnit.MILLISECONDS);
    }

    public void shutdown() {
        pool.shutdownNow();
    }
}
