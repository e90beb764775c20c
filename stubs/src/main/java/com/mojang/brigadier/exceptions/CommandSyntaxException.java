// Stand-in for Brigadier's CommandSyntaxException: input that cannot be parsed, with a message.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
