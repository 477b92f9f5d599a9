package net.minecraft;

/** Stand-in for the registry access handed to command registration; the stand-in server has no registries. */
public final class class_7157 {
}
