package net.minecraft;

/** Stand-in for a world: its registry key. */
public record class_1937(class_5321<class_1937> method_27983) {
}
