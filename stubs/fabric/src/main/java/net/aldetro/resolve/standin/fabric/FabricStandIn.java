package net.aldetro.resolve.standin.fabric;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7157;
import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for a Fabric dedicated server, which can't be had here: it loads one mod, fires command registration,
 * ticks 20 times a second with one online player, and reads commands from standard input ("/..." typed by the
 * player, anything else at the console).
 */
public final class FabricStandIn {
    static {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
    }

    private final MinecraftServer server = new MinecraftServer();
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    private final ScheduledExecutorService serverThread = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "Server thread");
        thread.setDaemon(true);
        return thread;
    });
    private final class_2168 playerSource;
    private final class_2168 consoleSource = new class_2168(null, 4);

    public FabricStandIn(File serverFolder, String playerName, boolean op) {
        FabricLoader.setConfigDir(new File(serverFolder, "config").toPath());
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8));
        class_1937 overworld = new class_1937(new class_5321<>(new class_2960("minecraft", "overworld")));
        class_3222 player = new class_3222(playerName, id, server, overworld, new class_243(12.5, 64.0, -8.5));
        server.method_3760().add(player);
        playerSource = new class_2168(player, op ? 4 : 0);
    }

    public static void main(String[] args) throws Exception {
        String name = "Steve";
        boolean op = false;
        File jar = null;
        File folder = new File(".");
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--op")) op = true;
            else if (args[i].equals("--player") && i + 1 < args.length) name = args[++i];
            else if (jar == null) jar = new File(args[i]);
            else folder = new File(args[i]);
        }
        if (jar == null) {
            System.err.println("Usage: java -jar fabric-standin.jar <mod jar> [server folder] [--player <name>] [--op]");
            System.exit(2);
        }
        FabricStandIn host = new FabricStandIn(folder, name, op);
        host.start(new URLClassLoader(new URL[] {jar.toURI().toURL()}, FabricStandIn.class.getClassLoader()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.strip().equals("stop"); line = in.readLine()) {
            host.type(line);
        }
        System.exit(0);
    }

    /** Does the loader's part (fabric.mod.json, the main entrypoint), then starts the server thread. */
    public void start(ClassLoader loader) throws Exception {
        JsonObject mod;
        try (InputStream in = loader.getResourceAsStream("fabric.mod.json")) {
            if (in == null) throw new IllegalArgumentException("The mod has no fabric.mod.json");
            mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        System.out.println("Loading " + mod.get("id").getAsString() + " " + mod.get("version").getAsString() + "; "
                + playerSource.method_9207().method_5477().getString() + " is online.");
        // Only the first main entrypoint is run, and it must be a plain class-name string; Fabric
        // Loader runs every listed entrypoint and also takes object entries carrying an adapter
        // and a value.
        String main = mod.getAsJsonObject("entrypoints").getAsJsonArray("main").get(0).getAsString();
        ((ModInitializer) loader.loadClass(main).getDeclaredConstructor().newInstance()).onInitialize();
        // The event fires once here, after the entrypoint; a real server rebuilds its command tree
        // and fires it again on each data pack reload.
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157(), new class_2170.class_5364());
        serverThread.scheduleAtFixedRate(server::tick, 50, 50, TimeUnit.MILLISECONDS);
    }

    /** A line typed at the console, or by the player when it begins with '/'; it runs on the server thread. */
    public void type(String line) {
        boolean typed = line.startsWith("/");
        class_2168 source = typed ? playerSource : consoleSource;
        server.execute(() -> {
            try {
                dispatcher.execute(typed ? line.substring(1) : line, source);
            } catch (CommandSyntaxException ex) {
                source.method_9226(() -> class_2561.method_43470(ex.getMessage()), false);
            }
        });
    }
}
