package net.minecraft;

/** Stand-in for a registry key: its identifier. */
public record class_5321<T>(class_2960 method_29177) {
}
