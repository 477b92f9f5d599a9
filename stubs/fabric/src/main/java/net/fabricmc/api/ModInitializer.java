package net.fabricmc.api;

/** Stand-in for Fabric's main entrypoint type. */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
