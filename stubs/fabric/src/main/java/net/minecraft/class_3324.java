package net.minecraft;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the player manager: the online players. */
public final class class_3324 {
    private final List<class_3222> players = new CopyOnWriteArrayList<>();

    /**
     * Minecraft's player manager has no such method; there, players are added as they connect.
     */
    public void add(class_3222 player) {
        players.add(player);
    }

    public class_3222 method_14602(UUID id) {
        return players.stream().filter(player -> player.method_5667().equals(id)).findFirst().orElse(null);
    }
}
