/*
 * Runs the shared jobs against the Folia plug-in and checks that reload and stop control its
 * poller.
 */
package net.aldetro.resolve.minecraft.folia;

import static net.aldetro.resolve.minecraft.BridgeHarness.KEY;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;

import net.aldetro.resolve.minecraft.PluginJobs;
import org.junit.jupiter.api.Test;

class ResolveFoliaPluginTest extends PluginJobs {
    ResolveFoliaPluginTest() {
        super("ResolveFolia", "https://resolve-support.com", "https://legacy-api.example");
    }

    @Test
    void consoleReloadRestartsThePollerWithTheNewInterval() throws Exception {
        // With a 60 s interval, the opened event could not arrive within await's ten seconds
        // unless the reload to 2 s restarts the poller.
        server.enable(server.config(KEY, true, 60));
        assertPlayerCannotReload();
        server.openTicket("Slow poller");

        Files.writeString(server.configFile(), server.config(KEY, true, 2));
        server.type("resolve reload");
        server.await("Resolve bridge reloaded.");
        server.await("[Steve] Resolve ticket opened: RS-000001 · Reply with /ticket reply 1 <message>");
    }

    @Test
    void stopEndsThePoller() throws Exception {
        server.enableAgainstDesk();
        // Waiting for one poll first shows that the later silence comes from stop, not from a
        // poller that never started.
        server.await("events.php");
        server.stop();
        // The mark drops the polls printed before stop.
        server.mark();
        Thread.sleep(2500);
        assertFalse(server.printed().contains("events.php"), server.printed());
    }
}
