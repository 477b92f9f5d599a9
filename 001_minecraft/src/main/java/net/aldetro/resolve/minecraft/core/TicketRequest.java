/*
 * Carries the player, text, optional department and location details that openTicket sends when a
 * ticket is opened.
 */
package net.aldetro.resolve.minecraft.core;

import java.util.UUID;

public record TicketRequest(
        String minecraftTicketId,
        String minecraftUsername,
        UUID minecraftUuid,
        String subject,
        String message,
        String departmentSlug,
        String world,
        double x,
        double y,
        double z,
        String gameMode
) {
}
