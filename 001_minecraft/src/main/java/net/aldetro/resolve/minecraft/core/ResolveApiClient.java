/*
 * Wraps the bridge's HTTP calls to the remote ticket service. Three POST methods send JSON built
 * from their arguments, and two GET methods read events and department slugs. Every call passes
 * through baseRequest, which adds the URI, timeout and bearer key, and then through send, which
 * parses the body and turns any non-2xx status into an IOException. Each call blocks until the
 * response arrives, and the plugin makes these calls from async scheduler tasks. List parsing is
 * lenient: malformed entries are skipped rather than failing the whole response.
 */
package net.aldetro.resolve.minecraft.core;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class ResolveApiClient {
    private final ResolveConfig config;
    private final HttpClient http;
    private final Gson gson = new Gson();

    public ResolveApiClient(ResolveConfig config) {
        this.config = config;
        // One HttpClient is shared by all requests. The 10 s limit here covers only connecting;
        // baseRequest adds a separate 20 s limit for each whole request.
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
    }

    /**
     * Sends the player UUID in its string form and the location and game mode exactly as given.
     * Returns the parsed JSON object, or an empty object when a 2xx reply has a blank body.
     */
    public JsonObject openTicket(TicketRequest request) throws IOException, InterruptedException {
        JsonObject payload = new JsonObject();
        payload.addProperty("minecraft_ticket_id", request.minecraftTicketId());
        payload.addProperty("minecraft_username", request.minecraftUsername());
        payload.addProperty("minecraft_uuid", request.minecraftUuid().toString());
        payload.addProperty("subject", request.subject());
        payload.addProperty("message", request.message());
        // The department key is left out entirely when the slug is null or blank, so a ticket
        // opened without a department (the plugin passes "") carries no department_slug.
        if (request.departmentSlug() != null && !request.departmentSlug().isBlank()) {
            payload.addProperty("department_slug", request.departmentSlug());
        }
        payload.addProperty("world", request.world());
        payload.addProperty("x", request.x());
        payload.addProperty("y", request.y());
        payload.addProperty("z", request.z());
        payload.addProperty("game_mode", request.gameMode());
        return post("/api/minecraft/tickets.php", payload);
    }

    /**
     * Identifies the ticket by the bridge's own ticket id together with the player's UUID.
     */
    public JsonObject sendMessage(String minecraftTicketId, UUID minecraftUuid, String message) throws IOException, InterruptedException {
        JsonObject payload = new JsonObject();
        payload.addProperty("minecraft_ticket_id", minecraftTicketId);
        payload.addProperty("minecraft_uuid", minecraftUuid.toString());
        payload.addProperty("message", message);
        return post("/api/minecraft/messages.php", payload);
    }

    public JsonObject closeTicket(String minecraftTicketId, UUID minecraftUuid, String reason) throws IOException, InterruptedException {
        JsonObject payload = new JsonObject();
        payload.addProperty("minecraft_ticket_id", minecraftTicketId);
        payload.addProperty("minecraft_uuid", minecraftUuid.toString());
        payload.addProperty("reason", reason);
        return post("/api/minecraft/close.php", payload);
    }

    /**
     * The caller passes the highest event id it has seen, starting at 0, and asks for at most 50
     * events per call.
     */
    public List<ResolveEvent> pollEvents(long since) throws IOException, InterruptedException {
        String path = "/api/minecraft/events.php?since=" + since + "&limit=50";
        JsonObject response = get(path);
        // A missing or non-array events field yields an empty list instead of an error.
        JsonArray events = response.has("events") && response.get("events").isJsonArray()
                ? response.getAsJsonArray("events")
                : new JsonArray();
        List<ResolveEvent> out = new ArrayList<>();
        for (JsonElement item : events) {
            if (!item.isJsonObject()) {
                continue;
            }
            JsonObject event = item.getAsJsonObject();
            // Entries lacking id or event_type are dropped. The other fields get fallbacks so that
            // no ResolveEvent holds a null ticket id or payload: a JSON null ticket id becomes "",
            // and a missing or non-object payload becomes an empty object.
            if (!event.has("id") || !event.has("event_type")) {
                continue;
            }
            out.add(new ResolveEvent(
                    event.get("id").getAsLong(),
                    event.has("minecraft_ticket_id") && !event.get("minecraft_ticket_id").isJsonNull()
                            ? event.get("minecraft_ticket_id").getAsString()
                            : "",
                    event.get("event_type").getAsString(),
                    event.has("payload") && event.get("payload").isJsonObject() ? event.getAsJsonObject("payload") : new JsonObject()
            ));
        }
        return out;
    }

    /**
     * Returns the non-blank slug of each department object, in response order. Entries that are
     * not objects, or whose slug is null or blank, are skipped, so a successful call can still
     * return an empty list.
     */
    public List<String> departmentSlugs() throws IOException, InterruptedException {
        JsonObject response = get("/api/minecraft/departments.php");
        JsonArray departments = response.has("departments") && response.get("departments").isJsonArray()
                ? response.getAsJsonArray("departments")
                : new JsonArray();
        List<String> out = new ArrayList<>();
        for (JsonElement item : departments) {
            if (!item.isJsonObject()) {
                continue;
            }
            JsonObject dept = item.getAsJsonObject();
            if (dept.has("slug") && !dept.get("slug").isJsonNull()) {
                String slug = dept.get("slug").getAsString();
                if (!slug.isBlank()) {
                    out.add(slug);
                }
            }
        }
        return out;
    }

    private JsonObject get(String path) throws IOException, InterruptedException {
        HttpRequest req = baseRequest(path).GET().build();
        return send(req);
    }

    private JsonObject post(String path, JsonObject payload) throws IOException, InterruptedException {
        HttpRequest req = baseRequest(path)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(payload)))
                .build();
        return send(req);
    }

    private HttpRequest.Builder baseRequest(String path) {
        return HttpRequest.newBuilder(URI.create(config.endpoint(path)))
                .version(HttpClient.Version.HTTP_1_1)
                .timeout(Duration.ofSeconds(20))
                .header("Authorization", "Bearer " + config.apiKey())
                .header("User-Agent", "ResolveMinecraftBridge/0.1");
    }

    /**
     * The body is parsed before the status is checked. A non-2xx reply whose body is not a JSON
     * object therefore fails with the parse message, which includes the status and path, rather
     * than the API error text.
     */
    private JsonObject send(HttpRequest req) throws IOException, InterruptedException {
        HttpResponse<String> response = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        String rawBody = response.body() == null ? "" : response.body().trim();
        JsonObject body = parseResponseObject(rawBody, response.statusCode(), req.uri().getPath());
        // The error field is preferred over the raw body. For example, a 403 reply with
        // {"error":"bad key"} produces a message ending in "403: bad key".
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            String error = body.has("error") && !body.get("error").isJsonNull()
                    ? body.get("error").getAsString()
                    : shortBody(rawBody);
            throw new IOException("Resolve API error " + response.statusCode() + ": " + error);
        }
        return body;
    }

    /**
     * A blank body becomes an empty object, which callers read as having no fields. A JSON array
     * or primitive is rejected with its Gson class name, such as JsonArray. Unparsable text is
     * rejected with the status, the path and a shortened body.
     */
    private JsonObject parseResponseObject(String rawBody, int statusCode, String path) throws IOException {
        if (rawBody.isBlank()) {
            return new JsonObject();
        }
        try {
            JsonElement parsed = JsonParser.parseString(rawBody);
            if (parsed == null || !parsed.isJsonObject()) {
                String type = parsed == null ? "empty" : parsed.getClass().getSimpleName();
                throw new IOException("Resolve API returned " + type + " instead of a JSON object from " + path + " (" + statusCode + "): " + shortBody(rawBody));
            }
            return parsed.getAsJsonObject();
        } catch (JsonParseException ex) {
            throw new IOException("Resolve API returned non-JSON from " + path + " (" + statusCode + "): " + shortBody(rawBody));
        }
    }

    /**
     * Collapses each run of whitespace to one space and caps the text at 180 characters. For
     * example, a 250-character body keeps its first 177 characters plus "...", for exactly 180.
     */
    private String shortBody(String rawBody) {
        if (rawBody == null || rawBody.isBlank()) {
            return "empty response";
        }
        String clean = rawBody.replaceAll("\\s+", " ").trim();
        return clean.length() <= 180 ? clean : clean.substring(0, 177) + "...";
    }
}
