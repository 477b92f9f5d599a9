package net.aldetro.resolve.minecraft;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import com.google.gson.JsonObject;
import net.aldetro.resolve.minecraft.core.ResolveApiClient;
import net.aldetro.resolve.minecraft.core.ResolveConfig;
import net.aldetro.resolve.minecraft.core.TicketRequest;
import net.aldetro.resolve.standin.desk.ResolveDeskStandIn;

/** Test helper: the desk stand-in on a free port, and what the stand-ins print while a test runs. */
public class BridgeHarness implements AutoCloseable {
    public static final String KEY = "test-key";
    private final PrintStream originalOut = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final ResolveDeskStandIn desk;
    private int mark;

    public BridgeHarness() throws IOException {
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        desk = new ResolveDeskStandIn(0, KEY, List.of("billing", "general"));
    }

    public String apiBase() {
        return "http://127.0.0.1:" + desk.port();
    }

    public void mark() {
        mark = printed.size();
    }

    /** What was printed since the last mark. */
    public String printed() {
        byte[] bytes = printed.toByteArray();
        return new String(bytes, mark, bytes.length - mark, StandardCharsets.UTF_8);
    }

    /** Waits up to ten seconds for the text, and gives back what was printed since the last mark. */
    public String await(String text) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            String out = printed();
            if (out.contains(text)) {
                return out;
            }
            Thread.sleep(100);
        }
        return fail("Never printed: " + text + "\n--- printed:\n" + printed());
    }

    /** What staff do from the desk's panel: answer a ticket. */
    public void staffReply(String ticket, String author, String message) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("ticket", ticket);
        body.addProperty("author", author);
        body.addProperty("message", message);
        HttpRequest request = HttpRequest.newBuilder(URI.create(apiBase() + "/api/staff/reply.php"))
                .header("Authorization", "Bearer " + KEY)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding());
    }

    /** What another player does, here or on another server: open ticket "alex-1". */
    public void openAlexsTicket() throws Exception {
        new ResolveApiClient(new ResolveConfig(apiBase(), KEY, "Other server", true, 5)).openTicket(new TicketRequest("alex-1", "Alex",
                UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(StandardCharsets.UTF_8)), "Help", "Help", "", "world", 0, 0, 0, "SURVIVAL"));
    }

    @Override
    public void close() {
        desk.stop();
        System.setOut(originalOut);
    }
}
