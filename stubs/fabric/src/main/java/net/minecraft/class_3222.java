package net.minecraft;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/** Stand-in for an online server player; what is sent to the player is printed as "[name] text". */
public final class class_3222 {
    private final String name;
    private final UUID id;
    private final MinecraftServer server;
    private final class_1937 world;
    private final class_243 position;

    public class_3222(String name, UUID id, MinecraftServer server, class_1937 world, class_243 position) {
        this.name = name;
        this.id = id;
        this.server = server;
        this.world = world;
        this.position = position;
    }

    /**
     * The position is fixed at construction, whereas a real player's position changes as it moves.
     */
    public class_243 method_19538() {
        return position;
    }

    public String method_5845() {
        return id.toString();
    }

    public UUID method_5667() {
        return id;
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    public class_1937 method_37908() {
        return world;
    }

    public void method_43496(class_2561 message) {
        System.out.println("[" + name + "] " + message.getString());
    }

    public MinecraftServer method_5682() {
        return server;
    }
}
