package net.minecraft.server;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_3324;

/** Stand-in for the Minecraft server: its player manager, and the tasks and tick events of its server thread. */
public final class MinecraftServer implements Executor {
    private final class_3324 players = new class_3324();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public class_3324 method_3760() {
        return players;
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One tick of the server thread: the queued tasks, then END_SERVER_TICK. */
    public void tick() {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            try {
                task.run();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }
}
