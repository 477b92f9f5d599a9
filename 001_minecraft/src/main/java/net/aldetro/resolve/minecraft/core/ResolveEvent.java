/*
 * Holds one polled event: its numeric id, ticket id, type and payload object.
 */
package net.aldetro.resolve.minecraft.core;

import com.google.gson.JsonObject;

public record ResolveEvent(long id, String minecraftTicketId, String eventType, JsonObject payload) {
}
