/*
 * Bridges in-game commands to the ticket service through ResolveApiClient. On enable it writes a
 * config file if none exists, builds the config and client, loads department slugs in the
 * background, and starts a repeating async poll. That poll turns service events into chat messages
 * for each ticket's owner. Commands under /ticket and /resolve open, reply to and close tickets,
 * list departments or reload, and every network call runs in an async task that reports back to
 * the player. The owner map and department set are concurrent because command handlers on the
 * server thread, the poller and the department refresh all touch them.
 */
package net.aldetro.resolve.minecraft.paper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.aldetro.resolve.minecraft.core.ResolveApiClient;
import net.aldetro.resolve.minecraft.core.ResolveConfig;
import net.aldetro.resolve.minecraft.core.ResolveEvent;
import net.aldetro.resolve.minecraft.core.TicketRequest;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class ResolvePaperPlugin extends JavaPlugin {
    /**
     * A config whose apiBase still equals the old default, ignoring case and surrounding
     * whitespace, is rewritten to the new default on each reload.
     */
    private static final String OLD_DEFAULT_API_BASE = "https://legacy-desk.example";
    private static final String DEFAULT_API_BASE = "https://ticket-bridge.example";
    private ResolveApiClient client;
    private ResolveConfig resolveConfig;
    /**
     * Highest event id seen so far. It starts at 0 on each enable, is not saved anywhere, and only
     * the poll task writes it.
     */
    private long lastEventId = 0L;
    /**
     * Maps the bridge's ticket id to the UUID of the player who owns the ticket. Entries are added
     * when a player opens a ticket and from minecraft_uuid in event payloads. The map lives only
     * in memory, so after a restart, delivery depends on the payload carrying that UUID.
     */
    private final Map<String, UUID> ticketOwners = new ConcurrentHashMap<>();
    /**
     * Slugs from the last successful department load. The set is empty until a load completes and
     * is left unchanged when a load fails.
     */
    private final Set<String> departmentSlugs = ConcurrentHashMap.newKeySet();

    @Override
    public void onEnable() {
        // The order matters: the file must exist before reloadBridge reads it, and the poll task
        // reads resolveConfig and client, which reloadBridge sets.
        ensureConfig();
        reloadBridge();
        startPolling();
    }

    private void ensureConfig() {
        File configFile = new File(getDataFolder(), "config.yml");
        // An existing config is never overwritten.
        if (configFile.exists()) {
            return;
        }
        if (!getDataFolder().exists() && !getDataFolder().mkdirs()) {
            getLogger().warning("Could not create plugin config folder: " + getDataFolder().getAbsolutePath());
        }
        // Prefers the config.yml bundled in the plugin jar. Only when that resource is absent, or
        // reading it fails, is the text from defaultConfigText written.
        try (InputStream bundledConfig = getResource("config.yml")) {
            if (bundledConfig != null) {
                saveResource("config.yml", false);
                return;
            }
        } catch (IOException ex) {
            getLogger().warning("Could not read bundled config.yml: " + ex.getMessage());
        }
        try {
            Files.writeString(configFile.toPath(), defaultConfigText(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            getLogger().severe("Could not create Resolve config.yml: " + ex.getMessage());
        }
    }

    /**
     * Rereads config.yml, then replaces resolveConfig and client with new instances; any task that
     * reads the client field afterwards uses the new one. Missing keys fall back to the defaults
     * given here. pollSeconds is clamped to at least 2, so a value of 0 or 1 becomes 2.
     */
    private void reloadBridge() {
        reloadConfig();
        migrateOldApiBase();
        resolveConfig = new ResolveConfig(
                getConfig().getString("apiBase", DEFAULT_API_BASE),
                getConfig().getString("apiKey", ""),
                getConfig().getString("serverName", Bukkit.getServer().getName()),
                getConfig().getBoolean("syncDiscordReplies", true),
                Math.max(2, getConfig().getInt("pollSeconds", 5))
        );
        client = new ResolveApiClient(resolveConfig);
        // Every reload refetches the department list using the new key and base URL.
        refreshDepartmentsAsync();
    }

    private void migrateOldApiBase() {
        String apiBase = getConfig().getString("apiBase", DEFAULT_API_BASE);
        // A null apiBase is compared as "", so it never matches the old default.
        if (OLD_DEFAULT_API_BASE.equalsIgnoreCase(apiBase == null ? "" : apiBase.strip())) {
            getConfig().set("apiBase", DEFAULT_API_BASE);
            saveConfig();
            getLogger().info("Updated Resolve API base URL to " + DEFAULT_API_BASE + ".");
        }
    }

    /**
     * Runs the blocking fetch off the server thread. The set is cleared only after the fetch
     * succeeds, so a failed load keeps the old slugs.
     */
    private void refreshDepartmentsAsync() {
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try {
                List<String> slugs = client.departmentSlugs();
                departmentSlugs.clear();
                departmentSlugs.addAll(slugs);
                getLogger().info("Loaded " + departmentSlugs.size() + " Resolve department(s).");
            } catch (Exception ex) {
                getLogger().warning("Could not load Resolve departments: " + ex.getMessage());
            }
        });
    }

    private void startPolling() {
        // The interval is computed once, at 20 ticks per second: 5 s gives 100 ticks for both the
        // first delay and the period. A later reload changes the config and client this task
        // reads, but not the interval.
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> {
            // With syncing turned off, the task skips the request and lastEventId stays put, so
            // the next enabled poll resumes from the same id.
            if (!resolveConfig.syncDiscordReplies()) {
                return;
            }
            try {
                List<ResolveEvent> events = client.pollEvents(lastEventId);
                for (ResolveEvent event : events) {
                    // The id is recorded before the event is handled. If handling throws, the
                    // catch below logs the error, the rest of the batch is skipped, and the next
                    // poll passes that event's id as since.
                    lastEventId = Math.max(lastEventId, event.id());
                    handleEvent(event);
                }
            } catch (Exception ex) {
                getLogger().warning("Resolve event poll failed: " + ex.getMessage());
            }
        }, 20L * resolveConfig.pollSeconds(), 20L * resolveConfig.pollSeconds());
    }

    /**
     * Only three event types produce a message; any other type is ignored, though its id has
     * already advanced lastEventId. Missing payload fields get fallbacks; for example, a
     * ticket_created event without public_id reports "queued".
     */
    private void handleEvent(ResolveEvent event) {
        if ("ticket_created".equals(event.eventType())) {
            String publicId = event.payload().has("public_id") ? event.payload().get("public_id").getAsString() : "queued";
            // The reply hint offers the short form; for example, public id "T-000123" suggests
            // "/ticket reply 123 <message>".
            String shortId = shortTicketId(publicId);
            messageOwner(event, ChatColor.GREEN + "Resolve ticket opened: " + publicId + ChatColor.GRAY + " · Reply with /ticket reply " + shortId + " <message>");
        } else if ("staff_reply".equals(event.eventType())) {
            String author = event.payload().has("author") ? event.payload().get("author").getAsString() : "Staff";
            String message = event.payload().has("message") ? event.payload().get("message").getAsString() : "";
            messageOwner(event, ChatColor.AQUA + "[Resolve] " + author + ": " + ChatColor.WHITE + message);
        } else if ("ticket_closed".equals(event.eventType())) {
            String reason = event.payload().has("reason") ? event.payload().get("reason").getAsString() : "Closed";
            messageOwner(event, ChatColor.YELLOW + "Resolve ticket closed: " + reason);
        }
    }

    private void messageOwner(ResolveEvent event, String message) {
        // Looks up the owner in memory first. If none is found, it falls back to the payload's
        // minecraft_uuid and caches that value; a malformed UUID string counts as no owner.
        UUID owner = ticketOwners.get(event.minecraftTicketId());
        if (owner == null && event.payload().has("minecraft_uuid")) {
            try {
                owner = UUID.fromString(event.payload().get("minecraft_uuid").getAsString());
                ticketOwners.put(event.minecraftTicketId(), owner);
            } catch (IllegalArgumentException ignored) {
                owner = null;
            }
        }
        // Undeliverable events are only logged; the message is not kept for a later login.
        if (owner == null) {
            getLogger().warning("Resolve event " + event.id() + " for ticket " + event.minecraftTicketId() + " could not be delivered: missing Minecraft UUID/player mapping.");
            return;
        }
        Player player = Bukkit.getPlayer(owner);
        if (player != null) {
            player.sendMessage(message);
        } else {
            getLogger().warning("Resolve event " + event.id() + " for ticket " + event.minecraftTicketId() + " could not be delivered: player " + owner + " is not online.");
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Two command shapes share this handler. When the command name or label is ticket, args
        // hold the message or a subcommand directly. Otherwise, the first argument picks a
        // /resolve subcommand, and an unknown one returns false so the server shows the command's
        // usage.
        if ("ticket".equalsIgnoreCase(command.getName()) || "ticket".equalsIgnoreCase(label)) {
            // Exactly one "reload" argument reloads here. A "reload" followed by more words skips
            // the player branch below and reaches the same reload at the end of this block, so
            // "/ticket reload now" also reloads rather than opening a ticket.
            if (args.length == 1 && "reload".equalsIgnoreCase(args[0])) {
                if (!sender.hasPermission("resolve.reload")) {
                    sender.sendMessage(ChatColor.RED + "You do not have permission to reload Resolve.");
                    return true;
                }
                reloadBridge();
                sender.sendMessage(ChatColor.GREEN + "Resolve bridge reloaded.");
                return true;
            }
            if (!"reload".equalsIgnoreCase(args.length > 0 ? args[0] : "")) {
                if (!(sender instanceof Player player)) {
                    sender.sendMessage("Only players can use ticket commands.");
                    return true;
                }
                if (args.length > 0 && "reply".equalsIgnoreCase(args[0])) {
                    return replyTicket(player, args, 1, "/ticket reply <ticket id> <message>");
                }
                if (args.length > 0 && "close".equalsIgnoreCase(args[0])) {
                    return closeTicket(player, args, 1, "/ticket close <ticket id> [reason]");
                }
                if (args.length > 0 && "departments".equalsIgnoreCase(args[0])) {
                    return listDepartments(player);
                }
                // Any first word that is not a known subcommand starts the ticket text, so
                // "/ticket my house is gone" opens a ticket with that message; a bare /ticket only
                // prints usage.
                return openTicketFromMessage(player, args, 0, "/ticket [in <department>] <message>");
            }
            if (!sender.hasPermission("resolve.reload")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission to reload Resolve.");
                return true;
            }
            reloadBridge();
            sender.sendMessage(ChatColor.GREEN + "Resolve bridge reloaded.");
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage(ChatColor.YELLOW + "Usage: /resolve ticket [in <department>] <message>, /resolve reply <ticket> <message>, /resolve close <ticket> [reason], /resolve departments, /resolve reload");
            return true;
        }
        if ("reload".equalsIgnoreCase(args[0])) {
            if (!sender.hasPermission("resolve.reload")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission to reload Resolve.");
                return true;
            }
            reloadBridge();
            sender.sendMessage(ChatColor.GREEN + "Resolve bridge reloaded.");
            return true;
        }
        // Console and other non-player senders can reload and see usage, but the ticket
        // subcommands need a player's UUID and location.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use ticket commands.");
            return true;
        }

        if ("departments".equalsIgnoreCase(args[0])) {
            return listDepartments(player);
        }
        if ("ticket".equalsIgnoreCase(args[0])) {
            return openTicketFromMessage(player, args, 1, "/resolve ticket [in <department>] <message>");
        }
        if ("reply".equalsIgnoreCase(args[0])) {
            return replyTicket(player, args, 1, "/resolve reply <ticket id> <message>");
        }
        if ("close".equalsIgnoreCase(args[0])) {
            return closeTicket(player, args, 1, "/resolve close <ticket id> [reason]");
        }
        return false;
    }

    /**
     * messageStart is where the ticket text begins: 0 for /ticket and 1 for /resolve ticket.
     */
    private boolean openTicketFromMessage(Player player, String[] args, int messageStart, String usage) {
        if (!player.hasPermission("resolve.ticket")) {
            player.sendMessage(ChatColor.RED + "You do not have permission to open Resolve tickets.");
            return true;
        }
        if (args.length <= messageStart) {
            player.sendMessage(ChatColor.YELLOW + "Usage: " + usage);
            return true;
        }

        DepartmentChoice choice = parseDepartmentChoice(args, messageStart);
        if (choice.messageStart() >= args.length) {
            player.sendMessage(ChatColor.YELLOW + "Usage: " + usage);
            return true;
        }
        String message = join(args, choice.messageStart());
        // The bridge-side ticket id is the current time in base 36, a dash, and the first 8
        // characters of the player's UUID. For example, 1000 ms and UUID 1a2b3c4d-... give
        // "rs-1a2b3c4d".
        String minecraftTicketId = Long.toString(System.currentTimeMillis(), 36) + "-"
                + player.getUniqueId().toString().substring(0, 8);
        // The owner is recorded before the request is sent, so events for this ticket can be
        // routed even if they arrive before the response. The entry stays in place if the request
        // fails.
        ticketOwners.put(minecraftTicketId, player.getUniqueId());

        // Location, world and game mode are captured when the command runs, not when the request
        // is sent.
        Location loc = player.getLocation();
        TicketRequest request = new TicketRequest(
                minecraftTicketId,
                player.getName(),
                player.getUniqueId(),
                "Minecraft ticket from " + player.getName(),
                message,
                choice.departmentSlug(),
                loc.getWorld() != null ? loc.getWorld().getName() : "unknown",
                loc.getX(),
                loc.getY(),
                loc.getZ(),
                player.getGameMode().name()
        );
        // The player is shown the bridge id here; the service's public id only arrives later,
        // through a ticket_created event.
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try {
                client.openTicket(request);
                player.sendMessage(ChatColor.GREEN + "Resolve ticket queued. Ticket ID: " + minecraftTicketId);
            } catch (Exception ex) {
                player.sendMessage(ChatColor.RED + "Could not open Resolve ticket: " + ex.getMessage());
            }
        });
        return true;
    }

    /**
     * Lists the slugs in the set's iteration order, which is not sorted.
     */
    private boolean listDepartments(Player player) {
        if (departmentSlugs.isEmpty()) {
            player.sendMessage(ChatColor.YELLOW + "No Resolve departments are loaded yet. Try /ticket reload, or check the bridge API key.");
            return true;
        }
        player.sendMessage(ChatColor.GREEN + "Resolve departments: " + ChatColor.WHITE + String.join(", ", departmentSlugs));
        player.sendMessage(ChatColor.GRAY + "Open one with /ticket in <department> <message>");
        return true;
    }

    /**
     * A department is taken only when the text starts with "in", the next word lower-cased is a
     * loaded slug, and at least one word follows it. For example, "in Support help me" with
     * support loaded gives slug support and message "help me". An unknown slug yields "" and keeps
     * "in Support" as part of the message.
     */
    private DepartmentChoice parseDepartmentChoice(String[] args, int messageStart) {
        if (args.length > messageStart + 2 && "in".equalsIgnoreCase(args[messageStart])) {
            String slug = args[messageStart + 1].toLowerCase();
            if (departmentSlugs.contains(slug)) {
                return new DepartmentChoice(slug, messageStart + 2);
            }
        }
        return new DepartmentChoice("", messageStart);
    }

    private boolean replyTicket(Player player, String[] args, int ticketIndex, String usage) {
        if (!player.hasPermission("resolve.ticket")) {
            player.sendMessage(ChatColor.RED + "You do not have permission to reply to Resolve tickets.");
            return true;
        }
        // A reply needs a ticket id and at least one message word, so "/ticket reply 123" alone
        // only shows usage.
        if (args.length <= ticketIndex + 1) {
            player.sendMessage(ChatColor.YELLOW + "Usage: " + usage);
            return true;
        }
        // The id is sent as typed, with no check against ticketOwners; the player's UUID goes
        // along with it.
        String ticketId = args[ticketIndex];
        String message = join(args, ticketIndex + 1);
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try {
                client.sendMessage(ticketId, player.getUniqueId(), message);
                player.sendMessage(ChatColor.GREEN + "Reply sent to Resolve.");
            } catch (Exception ex) {
                player.sendMessage(ChatColor.RED + "Could not send reply: " + ex.getMessage());
            }
        });
        return true;
    }

    private boolean closeTicket(Player player, String[] args, int ticketIndex, String usage) {
        if (!player.hasPermission("resolve.ticket")) {
            player.sendMessage(ChatColor.RED + "You do not have permission to close Resolve tickets.");
            return true;
        }
        if (args.length <= ticketIndex) {
            player.sendMessage(ChatColor.YELLOW + "Usage: " + usage);
            return true;
        }
        String ticketId = args[ticketIndex];
        // The reason is optional and defaults to "Closed from Minecraft.".
        String reason = args.length > ticketIndex + 1 ? join(args, ticketIndex + 1) : "Closed from Minecraft.";
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try {
                client.closeTicket(ticketId, player.getUniqueId(), reason);
                player.sendMessage(ChatColor.GREEN + "Resolve ticket close queued.");
            } catch (Exception ex) {
                player.sendMessage(ChatColor.RED + "Could not close ticket: " + ex.getMessage());
            }
        });
        return true;
    }

    /**
     * Joins the args from start onward with single spaces; a start at or past the end gives "".
     */
    private static String join(String[] args, int start) {
        StringBuilder out = new StringBuilder();
        for (int i = start; i < args.length; i++) {
            if (i > start) {
                out.append(' ');
            }
            out.append(args[i]);
        }
        return out.toString();
    }

    /**
     * Keeps the part after the last dash and strips leading zeros: "T-000123" becomes "123" and
     * "T-000" becomes "0". A trailing dash leaves the id whole, and a blank result falls back to
     * publicId as given.
     */
    private static String shortTicketId(String publicId) {
        String trimmed = publicId == null ? "" : publicId.trim();
        int dash = trimmed.lastIndexOf('-');
        if (dash >= 0 && dash < trimmed.length() - 1) {
            trimmed = trimmed.substring(dash + 1);
        }
        // Drop leading zeros but keep a lone "0"
        trimmed = trimmed.replaceFirst("^0+(?!$)", "");
        return trimmed.isBlank() ? publicId : trimmed;
    }

    /**
     * departmentSlug is "" when no department was chosen, and messageStart is the index of the
     * first message word.
     */
    private record DepartmentChoice(String departmentSlug, int messageStart) {
    }

    /**
     * Written only when the jar has no bundled config.yml or it cannot be read. Its apiKey value
     * is a placeholder to be replaced with a real key.
     */
    private static String defaultConfigText() {
        return "apiBase: \"" + DEFAULT_API_BASE + "\"\n"
                + "apiKey: \"paste-generated-key-here\"\n"
                + "serverName: \"Minecraft Server\"\n"
                + "syncDiscordReplies: true\n"
                + "pollSeconds: 5\n";
    }
}
