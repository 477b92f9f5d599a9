package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

/** Stand-in for Bukkit's Server: what Bukkit hands on to the running server. */
public interface Server {
    String getName();

    BukkitScheduler getScheduler();

    Player getPlayer(UUID id);
}
