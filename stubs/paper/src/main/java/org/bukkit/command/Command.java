package org.bukkit.command;

/** Stand-in for a Bukkit command, as declared in plugin.yml. */
public record Command(String getName) {
}
