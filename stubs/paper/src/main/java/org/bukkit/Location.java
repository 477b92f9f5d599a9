package org.bukkit;

/** Stand-in for a Bukkit location: a world and a position. */
public record Location(World getWorld, double getX, double getY, double getZ) {
}
