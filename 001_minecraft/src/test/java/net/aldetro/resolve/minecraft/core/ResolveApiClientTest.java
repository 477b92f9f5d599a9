/*
 * Checks how the API client turns failed or unexpected answers into IOException messages. It uses
 * a JDK HTTP server on a free loopback port, and each call of error sets the status and body that
 * the server sends back.
 */
package net.aldetro.resolve.minecraft.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

class ResolveApiClientTest {
    /**
     * The handler reads status and body on each request, so error must set them before the client
     * calls.
     */
    private int status;
    private String body;
    private final List<String> paths = new ArrayList<>();

    @Test
    void failedAndNonObjectAnswersBecomeReadableErrors() throws Exception {
        HttpServer desk = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        desk.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        desk.start();
        try {
            // The base ends with a slash so the test can show that endpoint drops it; otherwise
            // the recorded path would begin with two slashes.
            ResolveApiClient client = new ResolveApiClient(new ResolveConfig("http://127.0.0.1:" + desk.getAddress().getPort() + "/", "k", "s", true, 5));
            // An "error" field gives its text, and a failed answer without one shows the raw body.
            // A 200 that is not an object names the JSON type it got, and unparsable text is
            // called non-JSON; both messages give the path and status.
            assertEquals("Resolve API error 403: Key revoked", error(client, 403, "{\"error\": \"Key revoked\"}"));
            assertEquals("Resolve API error 500: {\"detail\": \"boom\"}", error(client, 500, "{\"detail\": \"boom\"}"));
            assertEquals("Resolve API returned JsonArray instead of a JSON object from /api/minecraft/departments.php (200): [1, 2]",
                    error(client, 200, "[1, 2]"));
            assertEquals("Resolve API returned non-JSON from /api/minecraft/departments.php (502): {oops", error(client, 502, "{oops"));
            // Every case must have requested only the departments path.
            assertEquals(List.of("/api/minecraft/departments.php"), paths.stream().distinct().toList());
        } finally {
            desk.stop(0);
        }
    }

    private String error(ResolveApiClient client, int answerStatus, String answerBody) {
        status = answerStatus;
        body = answerBody;
        return assertThrows(IOException.class, client::departmentSlugs).getMessage();
    }
}
