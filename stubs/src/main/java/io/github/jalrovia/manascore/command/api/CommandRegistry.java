// Stand-in for ManasCore's CommandRegistry: mounts @Command classes as literal trees and runs typed input
// against them, answering parse errors the way Brigadier does.
package io.github.jalrovia.manascore.command.api;

import io.github.jalrovia.manascore.command.api.parameter.SenderArg;
import io.github.jalrovia.manascore.command.api.parameter.primitive.IntegerArg;
import io.github.jalrovia.manascore.command.api.parameter.primitive.LiteralArg;
import io.github.jalrovia.manascore.command.api.parameter.primitive.TextArg;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

public class CommandRegistry {
    private static final Map<String, Class<?>> ROOTS = new LinkedHashMap<>();
    private static final String UNKNOWN = "Unknown or incomplete command, see below for error";

    public static void registerCommand(Class<?> type) {
        for (String literal : type.getAnnotation(Command.class).value()) ROOTS.put(literal, type);
    }

    /** Runs input (no leading '/') for source; returns the command's result (1/0), or 0 after an error message. */
    public static int execute(CommandSourceStack source, String input) {
        int pos = 0;
        Class<?> node = null;
        for (Map<String, Class<?>> children = ROOTS; ; ) {
            int end = wordEnd(input, pos);
            Class<?> next = children.get(input.substring(pos, end));
            if (next == null) break;
            Permission perm = next.getAnnotation(Permission.class);
            if (perm != null && !source.hasPermission(perm.permissionLevel().getLevel())) {
                return fail(source, "You do not have permission to use this command", null);
            }
            node = next;
            pos = end < input.length() ? end + 1 : end;
            children = new LinkedHashMap<>();
            for (Class<?> sub : node.getAnnotation(Command.class).subCommands()) {
                for (String literal : sub.getAnnotation(Command.class).value()) children.put(literal, sub);
            }
        }
        if (node == null) return fail(source, UNKNOWN, input.substring(0, wordEnd(input, 0)));

        // Among the matching overloads the one with more literals wins (a literal before a greedy string);
        // when none matches, the error of the overload that got furthest is reported.
        Method best = null;
        Object[] bestArgs = null;
        int bestLiterals = -1, failAt = -1;
        String failure = null;
        for (Method m : node.getDeclaredMethods()) {
            if (!m.isAnnotationPresent(Execute.class)) continue;
            Parameter[] params = m.getParameters();
            Object[] args = new Object[params.length];
            int at = pos, literals = 0;
            String error = null;
            for (int i = 0; i < params.length && error == null; i++) {
                Parameter p = params[i];
                if (p.isAnnotationPresent(SenderArg.class)) {
                    args[i] = source;
                    continue;
                }
                if (at >= input.length()) {
                    error = UNKNOWN;
                    break;
                }
                int end = wordEnd(input, at);
                String word = input.substring(at, end);
                if (p.isAnnotationPresent(LiteralArg.class)) {
                    if (!word.equals(p.getAnnotation(LiteralArg.class).value())) error = "Incorrect argument for command";
                    else literals++;
                    args[i] = word;
                } else if (p.isAnnotationPresent(IntegerArg.class)) {
                    int min = p.getAnnotation(IntegerArg.class).min();
                    try {
                        // Integer.parseInt accepts a leading '+', so "+5" passes here, while
                        // Brigadier's integer reader does not read '+' and answers Expected
                        // integer.
                        int value = Integer.parseInt(word);
                        if (value < min) error = "Integer must not be less than " + min + ", found " + value;
                        args[i] = value;
                    } catch (NumberFormatException e) {
                        error = word.matches("[-+]?[0-9.]+") ? "Invalid integer '" + word + "'" : "Expected integer";
                    }
                } else if (p.isAnnotationPresent(TextArg.class)) {
                    end = input.length();
                    args[i] = input.substring(at);
                } else {
                    throw new IllegalStateException("Unannotated parameter " + p + " of " + m);
                }
                if (error == null) at = end < input.length() ? end + 1 : end;
            }
            if (error == null && at < input.length()) error = "Incorrect argument for command";
            if (error == null) {
                if (literals > bestLiterals) {
                    best = m;
                    bestArgs = args;
                    bestLiterals = literals;
                }
            } else if (at > failAt) {
                failAt = at;
                failure = error;
            }
        }
        if (best == null) {
            if (failure == null) failure = UNKNOWN;
            return fail(source, failure, input.substring(0, Math.max(failAt, pos)));
        }
        try {
            var constructor = node.getDeclaredConstructor();
            constructor.setAccessible(true);
            best.setAccessible(true);
            Object result = best.invoke(constructor.newInstance(), bestArgs);
            return result instanceof Boolean b ? (b ? 1 : 0) : result instanceof Integer n ? n : 1;
        } catch (InvocationTargetException e) {
            // Minecraft sends this message without the exception text, which it shows on hover;
            // this stub appends the cause to the message itself.
            return fail(source, "An unexpected error occurred trying to execute that command: " + e.getCause(), null);
        } catch (ReflectiveOperationException e) {
            return fail(source, "An unexpected error occurred trying to execute that command: " + e, null);
        }
    }

    private static int wordEnd(String input, int from) {
        int space = input.indexOf(' ', from);
        return space < 0 ? input.length() : space;
    }

    /** Sends the error, then (as Brigadier's context line) up to ten characters before the error position. */
    private static int fail(CommandSourceStack source, String message, String before) {
        source.sendFailure(Component.literal(message));
        if (before != null) {
            // Minecraft's context line also shows the input after the error position, underlined
            // in red, before <--[HERE]; this stub shows only the part before it.
            String tail = before.length() > 10 ? "..." + before.substring(before.length() - 10) : before;
            source.sendFailure(Component.literal(tail + "<--[HERE]"));
        }
        return 0;
    }
}
