/*
 * Holds the bridge settings and builds request URLs from the API base.
 */
package net.aldetro.resolve.minecraft.core;

public record ResolveConfig(String apiBase, String apiKey, String serverName, boolean syncDiscordReplies, int pollSeconds) {
    public String endpoint(String path) {
        String base = apiBase == null ? "" : apiBase.strip();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + (path.startsWith("/") ? path : "/" + path);
    }
}
