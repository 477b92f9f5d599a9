/*
 * Bridges a Fabric Minecraft server to an external ticket service through ResolveApiClient.
 * Players open, reply to and close tickets with chat commands, and service events are polled back
 * and delivered to them as chat messages. onInitialize loads the JSON config, builds the client,
 * registers the same handlers under two command roots, and hooks a tick counter that keeps at most
 * one background poll running at a time. Network calls run off the server thread through
 * CompletableFuture, and every player message they produce is handed back to the server with
 * execute. Ticket ownership and the department slug set are shared between the command, poll and
 * refresh threads through concurrent collections.
 */
package net.aldetro.resolve.minecraft.fabric;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.aldetro.resolve.minecraft.core.ResolveApiClient;
import net.aldetro.resolve.minecraft.core.ResolveConfig;
import net.aldetro.resolve.minecraft.core.ResolveEvent;
import net.aldetro.resolve.minecraft.core.TicketRequest;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2168;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ResolveFabricMod implements ModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("ResolveMinecraftBridge");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * A stored apiBase equal to this value, ignoring case and surrounding whitespace, is replaced
     * with DEFAULT_API_BASE by applyDefaults.
     */
    private static final String OLD_DEFAULT_API_BASE = "https://legacy-desk.example";
    private static final String DEFAULT_API_BASE = "https://ticket-desk.example";

    private ResolveApiClient client;
    private ResolveConfig config;
    /**
     * Highest event id seen so far and passed to every poll. It only ever grows, and reloadBridge
     * leaves it untouched, so a reload does not replay old events.
     */
    private long lastEventId = 0;
    /**
     * Counts server ticks since the last poll was launched and is reset to zero only when a new
     * poll starts.
     */
    private int pollTicks = 0;
    /**
     * Starts already completed so the first interval can launch a poll; while the future is
     * unfinished, later intervals skip polling.
     */
    private CompletableFuture<Void> poll = CompletableFuture.completedFuture(null);
    /**
     * Maps ticket ids created by openTicket, or learned from event payloads, to the owning
     * player's UUID so that events can be routed to that player.
     */
    private final Map<String, UUID> ticketOwners = new ConcurrentHashMap<>();
    /**
     * Filled asynchronously by refreshDepartmentsAsync, so it stays empty until the first
     * successful load; until then openTicket rejects every named department.
     */
    private final Set<String> departmentSlugs = ConcurrentHashMap.newKeySet();

    @Override
    public void onInitialize() {
        LOGGER.info("Resolve Minecraft Bridge loading.");
        // Runs inside onInitialize, so a config that cannot be read or parsed throws here, while
        // the mod loads, rather than at the first command.
        reloadBridge();
        LOGGER.info("Resolve Minecraft Bridge loaded. Config: {}", configPath().toAbsolutePath());

        // The resolve root nests ticket creation under a ticket literal, with an optional in
        // <department> prefix, while reload is gated by a requires check on the command source.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            dispatcher.register(
                net.minecraft.class_2170.method_9247("resolve")
                    .then(net.minecraft.class_2170.method_9247("reload").requires(source -> source.method_9259(2)).executes(ctx -> reloadCommand(ctx.getSource())))
                    .then(net.minecraft.class_2170.method_9247("ticket")
                        .then(net.minecraft.class_2170.method_9247("in")
                            .then(net.minecraft.class_2170.method_9244("department", StringArgumentType.word())
                                .then(net.minecraft.class_2170.method_9244("message", StringArgumentType.greedyString())
                                    .executes(ctx -> openTicket(ctx.getSource().method_9207(), StringArgumentType.getString(ctx, "department"), StringArgumentType.getString(ctx, "message"))))))
                        .then(net.minecraft.class_2170.method_9244("message", StringArgumentType.greedyString())
                            .executes(ctx -> openTicket(ctx.getSource().method_9207(), "", StringArgumentType.getString(ctx, "message")))))
                    .then(net.minecraft.class_2170.method_9247("departments")
                        .executes(ctx -> listDepartments(ctx.getSource().method_9207())))
                    .then(net.minecraft.class_2170.method_9247("reply")
                        .then(net.minecraft.class_2170.method_9244("ticket", StringArgumentType.word())
                            .then(net.minecraft.class_2170.method_9244("message", StringArgumentType.greedyString())
                                .executes(ctx -> replyTicket(ctx.getSource().method_9207(), StringArgumentType.getString(ctx, "ticket"), StringArgumentType.getString(ctx, "message"))))))
                    .then(net.minecraft.class_2170.method_9247("close")
                        .then(net.minecraft.class_2170.method_9244("ticket", StringArgumentType.word())
                            .executes(ctx -> closeTicket(ctx.getSource().method_9207(), StringArgumentType.getString(ctx, "ticket"), "Closed from Minecraft."))
                            .then(net.minecraft.class_2170.method_9244("reason", StringArgumentType.greedyString())
                                .executes(ctx -> closeTicket(ctx.getSource().method_9207(), StringArgumentType.getString(ctx, "ticket"), StringArgumentType.getString(ctx, "reason")))))));

            // The ticket root offers the same handlers without the extra literal, so /ticket
            // <message> opens a ticket with an empty department and /ticket in <department>
            // <message> opens one in that department.
            dispatcher.register(
                net.minecraft.class_2170.method_9247("ticket")
                    .then(net.minecraft.class_2170.method_9247("reload")
                        .requires(source -> source.method_9259(2))
                        .executes(ctx -> reloadCommand(ctx.getSource())))
                    .then(net.minecraft.class_2170.method_9247("departments")
                        .executes(ctx -> listDepartments(ctx.getSource().method_9207())))
                    .then(net.minecraft.class_2170.method_9247("reply")
                        .then(net.minecraft.class_2170.method_9244("ticket", StringArgumentType.word())
                            .then(net.minecraft.class_2170.method_9244("message", StringArgumentType.greedyString())
                                .executes(ctx -> replyTicket(ctx.getSource().method_9207(), StringArgumentType.getString(ctx, "ticket"), StringArgumentType.getString(ctx, "message"))))))
                    .then(net.minecraft.class_2170.method_9247("close")
                        .then(net.minecraft.class_2170.method_9244("ticket", StringArgumentType.word())
                            .executes(ctx -> closeTicket(ctx.getSource().method_9207(), StringArgumentType.getString(ctx, "ticket"), "Closed from Minecraft."))
                            .then(net.minecraft.class_2170.method_9244("reason", StringArgumentType.greedyString())
                                .executes(ctx -> closeTicket(ctx.getSource().method_9207(), StringArgumentType.getString(ctx, "ticket"), StringArgumentType.getString(ctx, "reason"))))))
                    .then(net.minecraft.class_2170.method_9244("message", StringArgumentType.greedyString())
                        .executes(ctx -> openTicket(ctx.getSource().method_9207(), "", StringArgumentType.getString(ctx, "message"))))
                    .then(net.minecraft.class_2170.method_9247("in")
                        .then(net.minecraft.class_2170.method_9244("department", StringArgumentType.word())
                            .then(net.minecraft.class_2170.method_9244("message", StringArgumentType.greedyString())
                                .executes(ctx -> openTicket(ctx.getSource().method_9207(), StringArgumentType.getString(ctx, "department"), StringArgumentType.getString(ctx, "message")))))));
        });

        // Runs every server tick; pollResolveEvents itself decides whether enough ticks have
        // passed to start a request.
        ServerTickEvents.END_SERVER_TICK.register(this::pollResolveEvents);
    }

    private void reloadBridge() {
        FabricBridgeConfig fileConfig = loadConfig();
        this.config = new ResolveConfig(
            fileConfig.apiBase,
            fileConfig.apiKey,
            fileConfig.serverName,
            fileConfig.syncDiscordReplies,
            Math.max(2, fileConfig.pollSeconds)
        );
        this.client = new ResolveApiClient(config);
        // Departments load in the background, so /ticket departments can still show the old or an
        // empty list right after a reload.
        refreshDepartmentsAsync();
    }

    private int reloadCommand(class_2168 source) {
        reloadBridge();
        source.method_9226(() -> class_2561.method_43470("Resolve bridge reloaded."), false);
        return 1;
    }

    private void pollResolveEvents(MinecraftServer server) {
        // Polling is skipped entirely when config or client is missing or syncDiscordReplies is
        // false; in that case pollTicks does not advance either.
        if (config == null || client == null || !config.syncDiscordReplies()) {
            return;
        }

        pollTicks++;
        // Converts seconds to ticks at 20 per second, with a floor of 40 ticks. For example,
        // pollSeconds 5 gives 100 ticks, so a poll starts about every fifth of the ticks' worth of
        // a 100-tick window.
        int intervalTicks = Math.max(20 * 2, config.pollSeconds() * 20);
        // If the previous poll is still running, pollTicks keeps growing past the interval, so the
        // next poll starts on the first tick after that poll finishes.
        if (pollTicks < intervalTicks || !poll.isDone()) {
            return;
        }
        pollTicks = 0;

        poll = CompletableFuture.runAsync(() -> {
            try {
                List<ResolveEvent> events = client.pollEvents(lastEventId);
                for (ResolveEvent event : events) {
                    // Advances the cursor per event and keeps the maximum, so events returned out
                    // of order cannot move it backwards.
                    lastEventId = Math.max(lastEventId, event.id());
                    // Handling is queued onto the server thread, because player lookup and
                    // messaging happen in handleEvent rather than on the poll thread.
                    server.execute(() -> handleEvent(server, event));
                }
            } catch (Exception ex) {
                LOGGER.warn("Resolve event poll failed: {}", ex.getMessage());
            }
        });
    }

    private void refreshDepartmentsAsync() {
        CompletableFuture.runAsync(() -> {
            try {
                List<String> slugs = client.departmentSlugs();
                // The set is emptied and then refilled from the new list, so slugs the service no
                // longer returns are dropped; if the call throws, the old set stays as it was.
                departmentSlugs.clear();
                departmentSlugs.addAll(slugs);
                LOGGER.info("Loaded {} Resolve department(s).", departmentSlugs.size());
            } catch (Exception ex) {
                LOGGER.warn("Could not load Resolve departments: {}", ex.getMessage());
            }
        });
    }

    private void handleEvent(MinecraftServer server, ResolveEvent event) {
        if ("ticket_created".equals(event.eventType())) {
            // When public_id is missing, the text queued is shown instead. For example, a
            // public_id of MC-000042 is shown in full, and the reply hint uses 42.
            String publicId = event.payload().has("public_id") ? event.payload().get("public_id").getAsString() : "queued";
            messageOwner(server, event, class_2561.method_43470("Resolve ticket opened: " + publicId + " · Reply with /ticket reply " + shortTicketId(publicId) + " <message>"));
        } else if ("staff_reply".equals(event.eventType())) {
            String author = event.payload().has("author") ? event.payload().get("author").getAsString() : "Staff";
            String message = event.payload().has("message") ? event.payload().get("message").getAsString() : "";
            messageOwner(server, event, class_2561.method_43470("[Resolve] " + author + ": " + message));
        } else if ("ticket_closed".equals(event.eventType())) {
            // Event types other than the three checked here are ignored without any message or log
            // entry.
            String reason = event.payload().has("reason") ? event.payload().get("reason").getAsString() : "Closed";
            messageOwner(server, event, class_2561.method_43470("Resolve ticket closed: " + reason));
        }
    }

    private void messageOwner(MinecraftServer server, ResolveEvent event, class_2561 message) {
        // Tickets that were not opened through this instance, for example ones opened before a
        // restart, miss this map and fall back to the payload UUID.
        UUID owner = ticketOwners.get(event.minecraftTicketId());
        if (owner == null && event.payload().has("minecraft_uuid")) {
            try {
                owner = UUID.fromString(event.payload().get("minecraft_uuid").getAsString());
                // Caches the parsed UUID so later events for the same ticket skip parsing.
                ticketOwners.put(event.minecraftTicketId(), owner);
            } catch (IllegalArgumentException ignored) {
                // A malformed UUID string is treated the same as a missing one and is logged
                // below.
                owner = null;
            }
        }
        if (owner == null) {
            LOGGER.warn("Resolve event {} for ticket {} could not be delivered: missing Minecraft UUID/player mapping.", event.id(), event.minecraftTicketId());
            return;
        }
        // Only online players are looked up; an event for an offline owner is logged and dropped,
        // not queued for later.
        class_3222 player = server.method_3760().method_14602(owner);
        if (player != null) {
            player.method_43496(message);
        } else {
            LOGGER.warn("Resolve event {} for ticket {} could not be delivered: player {} is not online.", event.id(), event.minecraftTicketId(), owner);
        }
    }

    private FabricBridgeConfig loadConfig() {
        Path configPath = configPath();
        try {
            // Creates the config directory on the first run; this is a no-op when the directory
            // already exists.
            Files.createDirectories(configPath.getParent());
            if (Files.notExists(configPath)) {
                FabricBridgeConfig defaults = FabricBridgeConfig.defaults();
                writeConfig(configPath, defaults);
                LOGGER.info("Created Resolve Fabric config at {}", configPath.toAbsolutePath());
                return defaults;
            }

            try (Reader reader = Files.newBufferedReader(configPath)) {
                FabricBridgeConfig loaded = GSON.fromJson(reader, FabricBridgeConfig.class);
                // Gson returns null for an empty file, which is then treated like a fresh default
                // config.
                if (loaded == null) {
                    loaded = FabricBridgeConfig.defaults();
                }
                // Normalises missing or invalid values and writes them back, so the file on disk
                // always shows the effective settings, including any fields added since it was
                // written.
                loaded.applyDefaults();
                writeConfig(configPath, loaded);
                return loaded;
            }
        } catch (IOException | JsonSyntaxException ex) {
            // Both I/O and JSON errors are wrapped, so callers see only IllegalStateException,
            // thrown out of onInitialize or out of the reload command.
            throw new IllegalStateException("Could not load Resolve Fabric config at " + configPath + ": " + ex.getMessage(), ex);
        }
    }

    private Path configPath() {
        return FabricLoader.getInstance().getConfigDir().resolve("resolve-minecraft-bridge.json");
    }

    private void writeConfig(Path configPath, FabricBridgeConfig fileConfig) throws IOException {
        // A new config file is seeded from the bundled default when available
        try (InputStream bundledConfig = ResolveFabricMod.class.getResourceAsStream("/resolve-minecraft-bridge.default.json")) {
            // The bundled resource is used only when the target file does not exist yet. In that
            // case its bytes are copied and the fileConfig argument is not written.
            if (bundledConfig != null && Files.notExists(configPath)) {
                Files.copy(bundledConfig, configPath);
                return;
            }
        }

        try (Writer writer = Files.newBufferedWriter(configPath)) {
            GSON.toJson(fileConfig, writer);
        }
    }

    private int openTicket(class_3222 player, String departmentSlug, String message) {
        // Slugs are compared in lower case, so /ticket in Billing matches a loaded slug billing;
        // an empty slug means no department and skips the check.
        departmentSlug = departmentSlug == null ? "" : departmentSlug.toLowerCase();
        if (!departmentSlug.isBlank() && !departmentSlugs.contains(departmentSlug)) {
            player.method_43496(class_2561.method_43470("Unknown Resolve department: " + departmentSlug + ". Use /ticket departments."));
            return 1;
        }
        class_243 pos = player.method_19538();
        // The id is the current epoch milliseconds in base 36, a dash, and the first eight
        // characters of a string taken from the player, which makes ids from the same player
        // differ by creation time.
        String ticketId = Long.toString(System.currentTimeMillis(), 36) + "-" + player.method_5845().substring(0, 8);
        // The owner is recorded before the request is sent, so a ticket_created event for this id
        // can be routed even if it arrives quickly.
        ticketOwners.put(ticketId, player.method_5667());
        TicketRequest request = new TicketRequest(
            ticketId,
            player.method_5477().getString(),
            player.method_5667(),
            "Minecraft ticket from " + player.method_5477().getString(),
            message,
            departmentSlug,
            player.method_37908().method_27983().method_29177().toString(),
            pos.field_1352,
            pos.field_1351,
            pos.field_1350,
            "UNKNOWN"
        );

        // Sending runs off the server thread; the command returns 1 at once, and the player learns
        // the outcome later from the queued message.
        CompletableFuture.runAsync(() -> {
            try {
                client.openTicket(request);
                player.method_5682().execute(() -> player.method_43496(class_2561.method_43470("Resolve ticket queued. Ticket ID: " + ticketId)));
            } catch (Exception ex) {
                player.method_5682().execute(() -> player.method_43496(class_2561.method_43470("Could not open Resolve ticket: " + ex.getMessage())));
            }
        });
        return 1;
    }

    private int listDepartments(class_3222 player) {
        // An empty set can mean the background load has not finished yet or that it failed, which
        // is why both reload and the API key are suggested.
        if (departmentSlugs.isEmpty()) {
            player.method_43496(class_2561.method_43470("No Resolve departments are loaded yet. Try /resolve reload, or check the bridge API key."));
            return 1;
        }
        player.method_43496(class_2561.method_43470("Resolve departments: " + String.join(", ", departmentSlugs)));
        player.method_43496(class_2561.method_43470("Open one with /ticket in <department> <message>"));
        return 1;
    }

    private int replyTicket(class_3222 player, String ticketId, String message) {
        // The ticket id is passed to the client exactly as typed, with no local lookup, so replies
        // also work for tickets this instance did not create.
        CompletableFuture.runAsync(() -> {
            try {
                client.sendMessage(ticketId, player.method_5667(), message);
                player.method_5682().execute(() -> player.method_43496(class_2561.method_43470("Reply sent to Resolve.")));
            } catch (Exception ex) {
                player.method_5682().execute(() -> player.method_43496(class_2561.method_43470("Could not send reply: " + ex.getMessage())));
            }
        });
        return 1;
    }

    private int closeTicket(class_3222 player, String ticketId, String reason) {
        CompletableFuture.runAsync(() -> {
            try {
                client.closeTicket(ticketId, player.method_5667(), reason);
                player.method_5682().execute(() -> player.method_43496(class_2561.method_43470("Resolve ticket close queued.")));
            } catch (Exception ex) {
                player.method_5682().execute(() -> player.method_43496(class_2561.method_43470("Could not close ticket: " + ex.getMessage())));
            }
        });
        return 1;
    }

    // Keeps the part after the last dash and drops leading zeros
    private static String shortTicketId(String publicId) {
        // A null id is treated as an empty string here, but the method still returns the null in
        // that case through the blank check below.
        String trimmed = publicId == null ? "" : publicId.trim();
        int dash = trimmed.lastIndexOf('-');
        // A trailing dash, as in abc-, leaves the whole string in place, because there would be
        // nothing after it to keep.
        if (dash >= 0 && dash < trimmed.length() - 1) {
            trimmed = trimmed.substring(dash + 1);
        }
        // The negative lookahead keeps one final zero, so 000123 becomes 123 and 0000 becomes 0
        // rather than an empty string.
        trimmed = trimmed.replaceFirst("^0+(?!$)", "");
        // Falls back to the untrimmed original when nothing is left, for example when the id is
        // all whitespace.
        return trimmed.isBlank() ? publicId : trimmed;
    }

    /**
     * Gson fills these fields from the file, and any keys the file lacks keep the initial values
     * declared here.
     */
    private static final class FabricBridgeConfig {
        String apiBase = DEFAULT_API_BASE;
        String apiKey = "paste-generated-key-here";
        String serverName = "Minecraft Server";
        boolean syncDiscordReplies = true;
        int pollSeconds = 5;

        static FabricBridgeConfig defaults() {
            return new FabricBridgeConfig();
        }

        void applyDefaults() {
            // A blank base or the old default address is replaced with the current default; any
            // other custom base is kept as written.
            if (apiBase == null || apiBase.isBlank() || OLD_DEFAULT_API_BASE.equalsIgnoreCase(apiBase.strip())) {
                apiBase = DEFAULT_API_BASE;
            }
            // A null key becomes empty instead of being defaulted, so a file without a key does
            // not send the placeholder text.
            if (apiKey == null) apiKey = "";
            if (serverName == null || serverName.isBlank()) serverName = "Minecraft Server";
            // Values of 0, 1 or negative numbers are reset to 5, which is the default, rather than
            // being raised to the minimum of 2.
            if (pollSeconds < 2) pollSeconds = 5;
        }
    }
}
