package io.papermc.paper.threadedregions.scheduler;

/** Stand-in for a task handed out by Paper's region schedulers. */
public interface ScheduledTask {
}
