/*
 * Matches an input line against the registered builder trees word by word and runs the matched
 * node's command with the parsed arguments.
 */
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Stand-in for brigadier's dispatcher. A literal child that matches the next word is the only candidate, else the
 * argument children are tried in turn; a node whose requirement fails is not there.
 */
public final class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        // A name registered again replaces the old tree here; brigadier merges the new children
        // and command into the existing node.
        roots.removeIf(root -> root instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(command.getLiteral()));
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        Command<S> command = input.isBlank() ? null : parse(roots, input.strip(), source, arguments);
        if (command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return command.run(new CommandContext<>(source, arguments));
    }

    private Command<S> parse(List<ArgumentBuilder<S, ?>> children, String rest, S source, Map<String, Object> arguments) {
        String word = rest.split(" ", 2)[0];
        List<ArgumentBuilder<S, ?>> candidates = children.stream()
                .filter(child -> child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word))
                .toList();
        if (candidates.isEmpty()) {
            candidates = children.stream().filter(child -> child instanceof RequiredArgumentBuilder<?, ?>).toList();
        }
        for (ArgumentBuilder<S, ?> candidate : candidates) {
            if (!candidate.getRequirement().test(source)) {
                continue;
            }
            String token = candidate instanceof RequiredArgumentBuilder<?, ?> argument ? argument.getType().read(rest) : word;
            if (token.isEmpty()) {
                continue;
            }
            if (candidate instanceof RequiredArgumentBuilder<?, ?> argument) {
                arguments.put(argument.getName(), argument.getType().parse(token));
            }
            String remaining = rest.substring(token.length()).strip();
            Command<S> command = remaining.isEmpty() ? candidate.getCommand() : parse(candidate.getArguments(), remaining, source, arguments);
            if (command != null) {
                return command;
            }
        }
        return null;
    }
}
