package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for Paper's per-entity scheduler: the stand-in server has one region, so a task runs at once. */
public final class EntityScheduler {
    public ScheduledTask run(JavaPlugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        ScheduledTask handle = new ScheduledTask() {
        };
        task.accept(handle);
        return handle;
    }
}
