/*
 * Word arguments here take any non-space text; brigadier's allow only letters, digits and _-.+ .
 */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

/** Stand-in for brigadier's string arguments: one word, or the rest of the line. */
public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String read(String rest) {
        return greedy ? rest : rest.split(" ", 2)[0];
    }

    @Override
    public String parse(String token) {
        return token;
    }
}
