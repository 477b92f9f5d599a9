package net.aldetro.resolve.minecraft;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.aldetro.resolve.standin.paper.PaperStandIn;

/** Test helper: the plug-in whose plugin.yml is on the test class path, enabled in the Paper stand-in. */
public final class PaperHarness extends BridgeHarness {
    public static final String STEVE = "5627dd98-e6be-3c21-b8a8-e92344183641";
    private final Path folder;
    private final String pluginName;
    private PaperStandIn host;

    public PaperHarness(Path folder, String pluginName) throws IOException {
        this.folder = folder;
        this.pluginName = pluginName;
    }

    public Path configFile() {
        return folder.resolve("plugins").resolve(pluginName).resolve("config.yml");
    }

    public String config(String key, boolean sync, int pollSeconds) {
        return "apiBase: \"" + apiBase() + "\"\napiKey: \"" + key + "\"\nsyncDiscordReplies: " + sync + "\npollSeconds: " + pollSeconds + "\n";
    }

    /** Writes config.yml (none when null) and enables the plug-in, as a server start does. */
    public void enable(String configText) throws Exception {
        stop();
        if (configText != null) {
            Files.createDirectories(configFile().getParent());
            Files.writeString(configFile(), configText);
        }
        host = new PaperStandIn(folder.toFile(), "Steve", false);
        host.enable(PaperHarness.class.getClassLoader());
    }

    public void enableAgainstDesk() throws Exception {
        enable(config(KEY, true, 2));
        await("Loaded 2 Resolve department(s).");
    }

    public void type(String line) {
        host.dispatch(line);
    }

    /** Opens a ticket as the player and gives back the ticket ID the player is told. */
    public String openTicket(String message) throws InterruptedException {
        type("/ticket " + message);
        Matcher id = Pattern.compile("Ticket ID: (\\S+)").matcher(await("Ticket ID: "));
        assertTrue(id.find());
        return id.group(1);
    }

    public void stop() {
        if (host != null) {
            host.stop();
            host = null;
        }
    }

    @Override
    public void close() {
        stop();
        super.close();
    }
}
