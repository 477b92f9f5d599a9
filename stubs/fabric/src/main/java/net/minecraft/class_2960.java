package net.minecraft;

/** Stand-in for a namespaced identifier such as minecraft:overworld. */
public record class_2960(String namespace, String path) {
    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
