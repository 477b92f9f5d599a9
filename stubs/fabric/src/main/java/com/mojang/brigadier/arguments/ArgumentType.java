package com.mojang.brigadier.arguments;

/** Stand-in for brigadier's argument type. */
public interface ArgumentType<T> {
    /** The start of the rest of the input that this argument takes, or "" when it takes none. */
    String read(String rest);

    T parse(String token);
}
