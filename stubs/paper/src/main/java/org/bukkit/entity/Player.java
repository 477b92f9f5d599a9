package org.bukkit.entity;

import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;

/** Stand-in for an online Bukkit player. */
public interface Player extends CommandSender {
    UUID getUniqueId();

    String getName();

    Location getLocation();

    GameMode getGameMode();

    EntityScheduler getScheduler();
}
