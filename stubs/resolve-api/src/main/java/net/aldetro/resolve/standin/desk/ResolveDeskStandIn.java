package net.aldetro.resolve.standin.desk;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Resolve desk's hosted web API, which can't be had here: the calls the bridge's
 * ResolveApiClient makes, plus one staff-reply call, with all state in memory. It prints one line a request.
 */
public final class ResolveDeskStandIn {
    private final String apiKey;
    private final List<String> departments;
    private final List<JsonObject> tickets = new ArrayList<>();
    private final List<JsonObject> events = new ArrayList<>();
    private final HttpServer server;

    public ResolveDeskStandIn(int port, String apiKey, List<String> departments) throws IOException {
        this.apiKey = apiKey;
        this.departments = departments;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("Usage: java -jar resolve-api-standin.jar <port> <api key> <department>[,<department>...]");
            System.exit(2);
        }
        ResolveDeskStandIn desk = new ResolveDeskStandIn(Integer.parseInt(args[0]), args[1], List.of(args[2].split(",")));
        System.out.println("Resolve desk stand-in listening on http://127.0.0.1:" + desk.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        JsonObject answer;
        try {
            answer = answer(exchange, request);
            if (exchange.getRequestURI().getPath().endsWith("/tickets.php")) {
                status = 201;
            }
        } catch (DeskError error) {
            status = error.status;
            answer = new JsonObject();
            answer.addProperty("error", error.getMessage());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + request + " -> " + status + " " + answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JsonObject answer(HttpExchange exchange, String request) throws DeskError {
        if (!("Bearer " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            throw new DeskError(401, "Invalid or missing API key.");
        }
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        JsonObject out = new JsonObject();
        switch (route) {
            case "GET /api/minecraft/departments.php" -> {
                JsonArray list = new JsonArray();
                for (String slug : departments) {
                    JsonObject department = new JsonObject();
                    department.addProperty("slug", slug);
                    list.add(department);
                }
                out.add("departments", list);
            }
            case "GET /api/minecraft/events.php" -> out.add("events", eventsAfter(exchange.getRequestURI().getQuery()));
            case "POST /api/minecraft/tickets.php" -> out.addProperty("public_id", openTicket(body(request)));
            case "POST /api/minecraft/messages.php" -> {
                JsonObject in = body(request);
                addMessage(playersTicket(in), "player", text(in, "message"));
            }
            case "POST /api/minecraft/close.php" -> {
                JsonObject in = body(request);
                JsonObject ticket = playersTicket(in);
                ticket.addProperty("status", "closed");
                JsonObject payload = new JsonObject();
                payload.addProperty("reason", text(in, "reason"));
                record(ticket, "ticket_closed", payload);
            }
            case "POST /api/staff/reply.php" -> {
                JsonObject in = body(request);
                JsonObject ticket = find(text(in, "ticket"));
                addMessage(ticket, text(in, "author"), text(in, "message"));
                JsonObject payload = new JsonObject();
                payload.addProperty("author", text(in, "author"));
                payload.addProperty("message", text(in, "message"));
                record(ticket, "staff_reply", payload);
            }
            default -> throw new DeskError(404, "No such endpoint: " + route);
        }
        out.addProperty("ok", true);
        return out;
    }

    private String openTicket(JsonObject in) throws DeskError {
        if (text(in, "message").isBlank()) {
            throw new DeskError(422, "A ticket needs a message.");
        }
        String department = text(in, "department_slug");
        if (!department.isEmpty() && !departments.contains(department)) {
            throw new DeskError(422, "Unknown department: " + department);
        }
        int number = tickets.size() + 1;
        String publicId = String.format("RS-%06d", number);
        in.addProperty("number", number);
        in.addProperty("public_id", publicId);
        in.addProperty("status", "open");
        in.add("messages", new JsonArray());
        tickets.add(in);
        addMessage(in, text(in, "minecraft_username"), text(in, "message"));
        JsonObject payload = new JsonObject();
        payload.addProperty("public_id", publicId);
        record(in, "ticket_created", payload);
        return publicId;
    }

    private JsonObject find(String reference) throws DeskError {
        for (JsonObject ticket : tickets) {
            if (reference.equalsIgnoreCase(text(ticket, "minecraft_ticket_id"))
                    || reference.equalsIgnoreCase(text(ticket, "public_id"))
                    || (reference.matches("\\d{1,9}") && Integer.parseInt(reference) == ticket.get("number").getAsInt())) {
                return ticket;
            }
        }
        throw new DeskError(404, "Ticket not found: " + reference);
    }

    /** The ticket a player's request names, which must be that player's own. */
    private JsonObject playersTicket(JsonObject in) throws DeskError {
        JsonObject ticket = find(text(in, "minecraft_ticket_id"));
        if (!text(ticket, "minecraft_uuid").equalsIgnoreCase(text(in, "minecraft_uuid"))) {
            throw new DeskError(403, "This ticket belongs to another player.");
        }
        return ticket;
    }

    private void addMessage(JsonObject ticket, String author, String message) {
        JsonObject entry = new JsonObject();
        entry.addProperty("author", author);
        entry.addProperty("message", message);
        ticket.getAsJsonArray("messages").add(entry);
    }

    private void record(JsonObject ticket, String type, JsonObject payload) {
        payload.addProperty("minecraft_uuid", text(ticket, "minecraft_uuid"));
        JsonObject event = new JsonObject();
        event.addProperty("id", events.size() + 1);
        event.addProperty("minecraft_ticket_id", text(ticket, "minecraft_ticket_id"));
        event.addProperty("event_type", type);
        event.add("payload", payload);
        events.add(event);
    }

    /**
     * Events with an id above since are returned in order, at most limit of them. With five
     * events, since=2&limit=2 gives ids 3 and 4. A since or limit given without '=' fails on
     * parts[1] and is answered with 400.
     */
    private JsonArray eventsAfter(String query) throws DeskError {
        long since = 0;
        int limit = 50;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            try {
                if (parts[0].equals("since")) since = Long.parseLong(parts[1]);
                if (parts[0].equals("limit")) limit = Integer.parseInt(parts[1]);
            } catch (RuntimeException ex) {
                throw new DeskError(400, "Bad query parameter: " + pair);
            }
        }
        JsonArray out = new JsonArray();
        for (JsonObject event : events) {
            if (event.get("id").getAsLong() > since && out.size() < limit) {
                out.add(event);
            }
        }
        return out;
    }

    private static JsonObject body(String request) throws DeskError {
        try {
            JsonElement parsed = JsonParser.parseString(request);
            if (parsed.isJsonObject()) {
                return parsed.getAsJsonObject();
            }
        } catch (JsonParseException ignored) {
            // answered below
        }
        throw new DeskError(400, "The body must be a JSON object.");
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString().strip();
    }

    private static final class DeskError extends IOException {
        private final int status;

        DeskError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
