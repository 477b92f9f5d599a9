package com.mojang.brigadier.exceptions;

/** Stand-in for brigadier's syntax error: told to the one who typed the command. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
