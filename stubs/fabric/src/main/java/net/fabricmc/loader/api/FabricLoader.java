package net.fabricmc.loader.api;

import java.nio.file.Path;

/** Stand-in for the Fabric loader: where mods keep their config files. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private static Path configDir = Path.of("config");

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** Set by the server stand-in at start. */
    public static void setConfigDir(Path dir) {
        configDir = dir;
    }

    public Path getConfigDir() {
        return configDir;
    }
}
