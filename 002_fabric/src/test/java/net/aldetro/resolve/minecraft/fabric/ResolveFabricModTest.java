/*
 * Tests the Fabric mod with one FabricStandIn server and one BridgeHarness desk that all tests in
 * the class share. Setup starts the server in a temporary folder, keeps the config file it wrote
 * at first start, then points the config at the desk and reloads. useDesk repeats that step
 * whenever a test needs another key or sync setting, and tests that change either restore the
 * working values in a finally block. Each test first marks the output, so awaits only see lines
 * printed since it began. Lines typed with a leading slash come from Steve, and lines without one
 * come from the console.
 */
package net.aldetro.resolve.minecraft.fabric;

import static net.aldetro.resolve.minecraft.BridgeHarness.KEY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.aldetro.resolve.minecraft.BridgeHarness;
import net.aldetro.resolve.standin.fabric.FabricStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** One server for the whole class, as the loader's events are static. */
class ResolveFabricModTest {
    static BridgeHarness desk;
    static FabricStandIn server;
    static Path configFile;
    static String firstConfig;

    @BeforeAll
    static void start() throws Exception {
        desk = new BridgeHarness();
        Path folder = Files.createTempDirectory("fabric-server");
        configFile = folder.resolve("config/resolve-minecraft-bridge.json");
        server = new FabricStandIn(folder.toFile(), "Steve", false);
        server.start(ResolveFabricModTest.class.getClassLoader());
        // Read before useDesk overwrites the file, so the defaults test can still check what the
        // first start wrote.
        firstConfig = Files.readString(configFile);
        useDesk(KEY, true);
        desk.await("Loaded 2 Resolve department(s).");
    }

    @AfterAll
    static void close() {
        desk.close();
    }

    @BeforeEach
    void mark() {
        desk.mark();
    }

    static void useDesk(String key, boolean sync) throws Exception {
        // pollSeconds is fixed at 2 so that event tests finish well within await's ten seconds.
        Files.writeString(configFile, "{\"apiBase\": \"" + desk.apiBase() + "\", \"apiKey\": \"" + key + "\", \"syncDiscordReplies\": " + sync + ", \"pollSeconds\": 2}");
        // Marking before the reload stops the await below from matching an earlier reload's line.
        desk.mark();
        server.type("resolve reload");
        desk.await("Resolve bridge reloaded.");
    }

    /** Opens a ticket as the player; gives back the ticket ID the player is told and the desk's public id. */
    private static String[] openTicket(String command) throws Exception {
        server.type(command);
        // (?s) lets .*? span lines: the pattern takes the desk's public id from its 201 answer and
        // then the ID the player is told, so the answer must be printed before the player's
        // message.
        Matcher ids = Pattern.compile("(?s)-> 201 \\{\"public_id\":\"(RS-\\d+)\".*?Ticket ID: (\\S+)").matcher(desk.await("Ticket ID: "));
        assertTrue(ids.find());
        // Element 0 is the bridge's ticket ID, and element 1 is the desk's public id, such as
        // RS-000003.
        return new String[] {ids.group(2), ids.group(1)};
    }

    @Test
    void firstStartWritesDefaultsAndAnOldOrPartialFileGetsThemApplied() throws Exception {
        // The defaults must be pretty JSON with two-space indents, in this key order.
        assertEquals("{\n  \"apiBase\": \"https://ticket-desk.example\",\n  \"apiKey\": \"paste-generated-key-here\",\n"
                + "  \"serverName\": \"Minecraft Server\",\n  \"syncDiscordReplies\": true,\n  \"pollSeconds\": 5\n}", firstConfig);
        try {
            // For an old base with only a key, the reload must replace the base with the default,
            // keep the key and add the missing fields.
            Files.writeString(configFile, "{\"apiBase\": \"https://legacy-desk.example\", \"apiKey\": \"abc\"}");
            server.type("ticket reload");
            desk.await("Resolve bridge reloaded.");
            assertEquals("{\n  \"apiBase\": \"https://ticket-desk.example\",\n  \"apiKey\": \"abc\",\n"
                    + "  \"serverName\": \"Minecraft Server\",\n  \"syncDiscordReplies\": true,\n  \"pollSeconds\": 5\n}", Files.readString(configFile));
            // The file now names the default base, so useDesk points it back at the desk, this
            // time with a key the desk rejects.
            useDesk("wrong-key", true);
            desk.await("Could not load Resolve departments: Resolve API error 401: Invalid or missing API key.");
        } finally {
            // This restores the working key even if an assertion failed, because later tests run
            // on the same server and desk.
            useDesk(KEY, true);
            desk.await("Loaded 2 Resolve department(s).");
        }
    }

    @Test
    void ticketOpensOnTheDeskInAnyOfItsForms() throws Exception {
        openTicket("/ticket in billing Lost my sword");
        // Fabric reports the world by its dimension id, and the mod builds the subject from the
        // player's name.
        assertTrue(desk.printed().contains("\"minecraft_username\":\"Steve\",\"minecraft_uuid\":\"5627dd98-e6be-3c21-b8a8-e92344183641\","
                + "\"subject\":\"Minecraft ticket from Steve\",\"message\":\"Lost my sword\",\"department_slug\":\"billing\","
                + "\"world\":\"minecraft:overworld\",\"x\":12.5,\"y\":64.0,\"z\":-8.5"), desk.printed());
        // The three commands are typed back to back; each await scans everything since the mark,
        // so the order in which they arrive does not matter.
        server.type("/ticket Plain one");
        server.type("/resolve ticket Second one");
        server.type("/resolve ticket in general Third one");
        desk.await("\"message\":\"Plain one\",\"world\"");
        desk.await("\"message\":\"Second one\",\"world\"");
        desk.await("\"message\":\"Third one\",\"department_slug\":\"general\"");
        // The mod refuses a department the desk did not list and points the player to the
        // departments command.
        server.type("/ticket in nowhere Help");
        desk.await("[Steve] Unknown Resolve department: nowhere. Use /ticket departments.");
    }

    @Test
    void replyReachesTheTicketAndAnUnknownOneReportsTheDesksError() throws Exception {
        String ticketId = openTicket("/ticket Need help")[0];
        server.type("/ticket reply " + ticketId + " More details");
        desk.await("{\"minecraft_ticket_id\":\"" + ticketId + "\",\"minecraft_uuid\":\"5627dd98-e6be-3c21-b8a8-e92344183641\",\"message\":\"More details\"} -> 200");
        desk.await("[Steve] Reply sent to Resolve.");
        // The desk is shared by every test in this class, so the missing ticket uses a number far
        // above any ticket opened here.
        server.type("/resolve reply 999999 Anyone?");
        desk.await("[Steve] Could not send reply: Resolve API error 404: Ticket not found: 999999");
        // Alex's ticket comes from a separate client under another UUID, so Steve's reply gets
        // 403.
        desk.openAlexsTicket();
        server.type("/ticket reply alex-1 Not mine");
        desk.await("[Steve] Could not send reply: Resolve API error 403: This ticket belongs to another player.");
    }

    @Test
    void closeClosesTheTicketWithOrWithoutAReason() throws Exception {
        String ticketId = openTicket("/ticket Please close")[0];
        server.type("/ticket close " + ticketId);
        // With no reason typed, the mod sends "Closed from Minecraft.".
        desk.await("{\"minecraft_ticket_id\":\"" + ticketId + "\",\"minecraft_uuid\":\"5627dd98-e6be-3c21-b8a8-e92344183641\",\"reason\":\"Closed from Minecraft.\"} -> 200");
        server.type("/resolve close " + ticketId + " Sorted out");
        desk.await("\"reason\":\"Sorted out\"} -> 200");
        desk.await("[Steve] Resolve ticket close queued.");
        desk.openAlexsTicket();
        server.type("/resolve close alex-1");
        desk.await("[Steve] Could not close ticket: Resolve API error 403: This ticket belongs to another player.");
    }

    @Test
    void departmentsListTheLoadedOnes() throws Exception {
        server.type("/ticket departments");
        server.type("/resolve departments");
        // The await needs the help line directly followed by a list header, so at least one list
        // has arrived before both are counted.
        String out = desk.await("[Steve] Open one with /ticket in <department> <message>\n[Steve] Resolve departments: ");
        assertEquals(2, out.split("Resolve departments: (general, billing|billing, general)\n").length - 1, out);
    }

    @Test
    void reloadIsOnlyThereForPermissionLevelTwo() throws Exception {
        // Below permission level two, the reload branches are absent for Steve, so the dispatcher
        // reports an unknown command; the console can still reload.
        server.type("/ticket reload");
        server.type("/resolve reload");
        desk.await("[Steve] Unknown or incomplete command: ticket reload");
        desk.await("[Steve] Unknown or incomplete command: resolve reload");
        assertFalse(desk.printed().contains("Resolve bridge reloaded."));
        server.type("ticket reload");
        desk.await("Resolve bridge reloaded.");
    }

    @Test
    void pollingDeliversDeskEventsToTheOwner() throws Exception {
        String[] ticket = openTicket("/ticket Where is my house");
        // The reply hint uses the desk's number: stripping "RS-" and leading zeros turns RS-000012
        // into 12.
        desk.await("[Steve] Resolve ticket opened: " + ticket[1] + " · Reply with /ticket reply " + ticket[1].replaceFirst("RS-0*", "") + " <message>");
        // Staff answer by the bridge's ticket ID, and the answer reaches Steve only through
        // polling.
        desk.staffReply(ticket[0], "Alice", "Looking into it");
        desk.await("[Steve] [Resolve] Alice: Looking into it");
        server.type("/ticket close " + ticket[0] + " Found it");
        desk.await("[Steve] Resolve ticket closed: Found it");
    }

    @Test
    void nothingIsPolledWhenRepliesAreNotSynced() throws Exception {
        try {
            // Sync is switched off first, and the mark then limits the check to output from the
            // new ticket onward.
            useDesk(KEY, false);
            desk.mark();
            openTicket("/ticket Quiet please");
            // 2.5 s is longer than the 2 s poll interval, so a running poller would have requested
            // events.php.
            Thread.sleep(2500);
            assertFalse(desk.printed().contains("events.php"), desk.printed());
        } finally {
            // Sync is turned back on for the tests that follow on the same server.
            useDesk(KEY, true);
        }
    }
}
