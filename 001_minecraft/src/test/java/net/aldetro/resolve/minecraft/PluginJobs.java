/*
 * Runs the same plug-in scenarios for each subclass. Every test gets a fresh PaperHarness in its
 * own temporary folder, enables the plug-in against the test desk, types commands and waits for
 * lines the desk and the host print. Lines starting with a slash come from the player Steve, and
 * lines without one come from the console. The constructor values pick the plug-in's folder name,
 * the API base it must write by default and the old base it must migrate from. Assertions match
 * printed request bodies, response statuses and player messages, so they depend on the exact text
 * both sides print.
 */
package net.aldetro.resolve.minecraft;

import static net.aldetro.resolve.minecraft.BridgeHarness.KEY;
import static net.aldetro.resolve.minecraft.PaperHarness.STEVE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs the Paper and Folia plug-ins share, each run through the Paper stand-in against the desk stand-in. */
public abstract class PluginJobs {
    private final String pluginName;
    /**
     * The apiBase the plug-in writes on first enable, and the value oldApiBase must be migrated
     * to.
     */
    private final String defaultApiBase;
    private final String oldApiBase;
    /**
     * JUnit injects a new directory for each test, so each test starts without a config.yml.
     */
    @TempDir
    protected Path folder;
    protected PaperHarness server;

    protected PluginJobs(String pluginName, String defaultApiBase, String oldApiBase) {
        this.pluginName = pluginName;
        this.defaultApiBase = defaultApiBase;
        this.oldApiBase = oldApiBase;
    }

    @BeforeEach
    void start() throws Exception {
        // A new harness per test starts a desk on a free port and captures System.out from this
        // point on.
        server = new PaperHarness(folder, pluginName);
    }

    @AfterEach
    void stop() {
        // Closing stops the plug-in and the desk and restores System.out; without it, later tests
        // would still print into this test's buffer.
        server.close();
    }

    @Test
    void firstEnableWritesDefaultsMigratesTheOldApiBaseAndLoadsDepartments() throws Exception {
        // With no config.yml, the plug-in must write the five defaults in exactly this order and
        // quoting.
        server.enable(null);
        assertEquals("apiBase: \"" + defaultApiBase + "\"\napiKey: \"paste-generated-key-here\"\nserverName: \"Minecraft Server\"\n"
                + "syncDiscordReplies: true\npollSeconds: 5\n", Files.readString(server.configFile()));

        // A file holding only the old base must be rewritten to the default base; the check below
        // looks for the base unquoted, unlike the defaults above.
        server.enable("apiBase: \"" + oldApiBase + "\"\n");
        server.await("Updated Resolve API base URL to " + defaultApiBase + ".");
        assertTrue(Files.readString(server.configFile()).contains("apiBase: " + defaultApiBase));

        server.enableAgainstDesk();
        // A key the desk rejects must bring the desk's 401 message into the log.
        server.enable(server.config("wrong-key", true, 2));
        server.await("Could not load Resolve departments: Resolve API error 401: Invalid or missing API key.");
    }

    @Test
    void ticketOpensOnTheDeskWithThePlayersDetails() throws Exception {
        server.enableAgainstDesk();
        // A bare /ticket gives the usage; "in billing" picks the department and the rest becomes
        // the message.
        server.type("/ticket");
        server.await("[Steve] Usage: /ticket [in <department>] <message>");
        server.type("/ticket in billing Lost my pickaxe");
        String out = server.await("[Steve] Resolve ticket queued. Ticket ID: ");
        // The printed request body must carry Steve's name and UUID, his position and his game
        // mode, in this field order.
        assertTrue(out.contains("\"minecraft_username\":\"Steve\",\"minecraft_uuid\":\"" + STEVE + "\""), out);
        assertTrue(out.contains("\"message\":\"Lost my pickaxe\",\"department_slug\":\"billing\",\"world\":\"world\","
                + "\"x\":12.5,\"y\":64.0,\"z\":-8.5,\"game_mode\":\"SURVIVAL\"}"), out);
        server.type("/resolve ticket Stuck in a wall");
        server.await("\"message\":\"Stuck in a wall\"");
    }

    @Test
    void replyReachesTheTicketByItsIdOrItsNumber() throws Exception {
        server.enableAgainstDesk();
        String ticketId = server.openTicket("Need help");
        // The desk numbers its tickets from 1, so "1" is the ticket just opened, and the plug-in's
        // own ticket ID must reach the same ticket.
        server.type("/ticket reply 1 More details");
        server.await("[Steve] Reply sent to Resolve.");
        server.type("/resolve reply " + ticketId + " Even more");
        // The bridge sends the plug-in's ticket ID and Steve's UUID, and the desk answers 200.
        server.await("{\"minecraft_ticket_id\":\"" + ticketId + "\",\"minecraft_uuid\":\"" + STEVE + "\",\"message\":\"Even more\"} -> 200");
        server.type("/ticket reply 42 Anyone?");
        server.await("[Steve] Could not send reply: Resolve API error 404: Ticket not found: 42");
        // alex-1 is opened by another client under Alex's UUID, so a reply from Steve is refused
        // with 403.
        server.openAlexsTicket();
        server.type("/ticket reply alex-1 Not mine");
        server.await("[Steve] Could not send reply: Resolve API error 403: This ticket belongs to another player.");
    }

    @Test
    void closeClosesTheTicketWithOrWithoutAReason() throws Exception {
        server.enableAgainstDesk();
        server.openTicket("Please close");
        server.type("/ticket close 1");
        // With no reason typed, the plug-in sends "Closed from Minecraft.".
        server.await("\"reason\":\"Closed from Minecraft.\"} -> 200");
        server.type("/resolve close 1 Sorted out");
        server.await("\"reason\":\"Sorted out\"} -> 200");
        // This await can come after the 200 line because await scans all output since the last
        // mark, not only new lines.
        server.await("[Steve] Resolve ticket close queued.");
        server.openAlexsTicket();
        server.type("/resolve close alex-1");
        server.await("[Steve] Could not close ticket: Resolve API error 403: This ticket belongs to another player.");
    }

    @Test
    void departmentsListTheLoadedOnes() throws Exception {
        server.enableAgainstDesk();
        server.type("/ticket departments");
        server.type("/resolve departments");
        String out = server.printed();
        // The list is read at once, without await, so it must already be printed during dispatch;
        // either order of the two slugs is accepted.
        assertEquals(2, out.split("Resolve departments: (general, billing|billing, general)\n").length - 1, out);
    }

    @Test
    void pollingDeliversDeskEventsToTheTicketOwner() throws Exception {
        server.enableAgainstDesk();
        server.openTicket("Where is my house");
        // The opened event reaches Steve through polling every 2 s; RS-000001 and the number 1
        // both name the desk's first ticket.
        server.await("[Steve] Resolve ticket opened: RS-000001 · Reply with /ticket reply 1 <message>");
        // Staff answer through the desk's panel endpoint, so the reply can only reach Steve
        // through polling.
        server.staffReply("1", "Alice", "Looking into it");
        server.await("[Steve] [Resolve] Alice: Looking into it");
        server.type("/ticket close 1 Found it");
        server.await("[Steve] Resolve ticket closed: Found it");
    }

    @Test
    void nothingIsPolledWhenRepliesAreNotSynced() throws Exception {
        // With sync off, no events.php request may appear within 2.5 s, which is longer than the 2
        // s interval that would otherwise poll.
        server.enable(server.config(KEY, false, 2));
        server.openTicket("Quiet please");
        Thread.sleep(2500);
        assertFalse(server.printed().contains("events.php"), server.printed());
    }

    @Test
    void resolveAloneGivesItsUsageAndTheConsoleCannotOpenTickets() throws Exception {
        server.enableAgainstDesk();
        // /resolve alone, typed by Steve, prints the usage; "ticket Help me" without a slash comes
        // from the console and must be refused.
        server.type("/resolve");
        server.type("ticket Help me");
        String out = server.printed();
        assertTrue(out.contains("[Steve] Usage: /resolve ticket [in <department>] <message>, /resolve reply <ticket> <message>, "
                + "/resolve close <ticket> [reason], /resolve departments, /resolve reload\n"), out);
        assertTrue(out.contains("\nOnly players can use ticket commands.\n"), out);
    }

    /** A player without resolve.reload is refused under both commands. */
    protected void assertPlayerCannotReload() {
        // The count requires both aliases to check the permission and refuse Steve.
        server.type("/ticket reload");
        server.type("/resolve reload");
        assertEquals(2, server.printed().split("\\[Steve] You do not have permission to reload Resolve.").length - 1);
    }
}
