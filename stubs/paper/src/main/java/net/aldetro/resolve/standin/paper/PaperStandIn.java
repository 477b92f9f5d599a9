package net.aldetro.resolve.standin.paper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for a Paper (or Folia) server, which can't be had here: it loads one plug-in, gives it one online
 * player, and reads commands from standard input ("/..." typed by the player, anything else at the console).
 */
public final class PaperStandIn implements Server {
    private final File serverFolder;
    private final boolean op;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Player player;
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            System.out.println(plain(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            // The console passes every check here, even for permissions declared with default
            // false, which Bukkit's console, being an operator, fails.
            return true;
        }
    };
    private Map<String, Map<String, Object>> commands = Map.of();
    private Map<String, Map<String, Object>> permissions = Map.of();
    private JavaPlugin plugin;

    public PaperStandIn(File serverFolder, String playerName, boolean op) {
        this.serverFolder = serverFolder;
        this.op = op;
        this.player = new OnlinePlayer(playerName);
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
            System.err.println("Usage: java -jar paper-standin.jar <plug-in jar> [server folder] [--player <name>] [--op]");
            System.exit(2);
        }
        PaperStandIn host = new PaperStandIn(folder, name, op);
        host.enable(new URLClassLoader(new URL[] {jar.toURI().toURL()}, PaperStandIn.class.getClassLoader()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.strip().equals("stop"); line = in.readLine()) {
            host.dispatch(line);
        }
        host.stop();
        System.exit(0);
    }

    @SuppressWarnings("unchecked")
    public void enable(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("The plug-in has no plugin.yml");
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        commands = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        permissions = (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(serverFolder, "plugins/" + name), loader);
        // The server is set only after the plug-in is constructed, so its constructor sees
        // Bukkit.getServer() as null here, unlike on Bukkit.
        Bukkit.setServer(this);
        System.out.println("Enabling " + name + " v" + description.get("version") + "; " + player.getName() + " is online.");
        plugin.onEnable();
    }

    public void dispatch(String line) {
        boolean typed = line.startsWith("/");
        CommandSender sender = typed ? player : console;
        String[] words = (typed ? line.substring(1) : line).strip().split("\\s+");
        String label = words[0];
        if (label.isEmpty()) return;
        // Only command names from plugin.yml match here, not their aliases, which Bukkit also
        // registers.
        if (!commands.containsKey(label.toLowerCase())) {
            sender.sendMessage("Unknown command: " + label);
            return;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        // A command's plugin.yml permission is not checked before onCommand here, while Bukkit
        // refuses a sender lacking it.
        if (!plugin.onCommand(sender, new Command(label.toLowerCase()), label, args)) {
            Map<String, Object> command = commands.get(label.toLowerCase());
            sender.sendMessage(String.valueOf(command == null ? "/" + label : command.get("usage")).replace("<command>", label));
        }
    }

    public void stop() {
        plugin.onDisable();
        scheduler.shutdown();
    }

    @Override
    public String getName() {
        return "Paper stand-in";
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Player getPlayer(UUID id) {
        return player.getUniqueId().equals(id) ? player : null;
    }

    private static String plain(String message) {
        return message.replaceAll("\u00a7.", "");
    }

    private final class OnlinePlayer implements Player {
        private final String name;
        private final UUID id;
        private final EntityScheduler entityScheduler = new EntityScheduler();

        OnlinePlayer(String name) {
            this.name = name;
            this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void sendMessage(String message) {
            System.out.println("[" + name + "] " + plain(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            Map<String, Object> declared = permissions.get(permission);
            // Only "true", "false" and "not op" are read; spellings Bukkit also accepts, such as
            // "!op" or "notop", fall to the op rule here.
            return switch (String.valueOf(declared == null ? "op" : declared.get("default"))) {
                case "true" -> true;
                case "false" -> false;
                case "not op" -> !op;
                default -> op;
            };
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Location getLocation() {
            return new Location(new World("world"), 12.5, 64.0, -8.5);
        }

        @Override
        public GameMode getGameMode() {
            return GameMode.SURVIVAL;
        }

        @Override
        public EntityScheduler getScheduler() {
            return entityScheduler;
        }
    }
}
