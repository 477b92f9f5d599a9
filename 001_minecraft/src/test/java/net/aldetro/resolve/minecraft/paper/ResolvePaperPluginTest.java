/*
 * Runs the shared jobs against the Paper plug-in and checks that only the console can reload, and
 * that a reload rereads config.yml.
 */
package net.aldetro.resolve.minecraft.paper;

import static net.aldetro.resolve.minecraft.BridgeHarness.KEY;

import java.nio.file.Files;

import net.aldetro.resolve.minecraft.PluginJobs;
import org.junit.jupiter.api.Test;

class ResolvePaperPluginTest extends PluginJobs {
    ResolvePaperPluginTest() {
        super("ResolveMinecraft", "https://ticket-bridge.example", "https://legacy-desk.example");
    }

    @Test
    void reloadRereadsTheConfigForTheConsoleOnly() throws Exception {
        server.enableAgainstDesk();
        assertPlayerCannotReload();

        // A rotated key proves the reload rereads the file, since the desk then answers 401.
        Files.writeString(server.configFile(), server.config("rotated-key", true, 2));
        server.type("ticket reload");
        server.await("Could not load Resolve departments: Resolve API error 401");
        Files.writeString(server.configFile(), server.config(KEY, true, 2));
        // The mark keeps the awaits below from matching lines from the earlier load.
        server.mark();
        server.type("resolve reload");
        server.await("Resolve bridge reloaded.");
        server.await("Loaded 2 Resolve department(s).");
    }
}
