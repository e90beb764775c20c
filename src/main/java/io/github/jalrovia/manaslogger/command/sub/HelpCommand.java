/*
 * Prints the fixed help menu as chat lines: a header, then one yellow command and gray description
 * pair per entry, each built by the same formatting helper. The text does not consult permissions,
 * so it may list commands the sender cannot run. Entries must be kept in step with RootCommand's
 * subcommands by hand.
 */
package io.github.jalrovia.manaslogger.command.sub;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

/** Static helper that prints the /manaslogger help menu; used by the @Execute on the root. */
public class HelpCommand {
    public static void send(CommandSourceStack stack) {
        stack.sendSystemMessage(Component.literal("--- ManasLogger ---").withStyle(ChatFormatting.AQUA));
        line(stack, "/manaslogger inspect", "Toggle the bare-hand inspector.");
        line(stack, "/manaslogger lookup <filters>", "Search the log. Tokens: a:, u:, t:, r:, b:, e:, w:, x:");
        line(stack, "/manaslogger near", "Shortcut for: lookup r:5 t:1h");
        line(stack, "/manaslogger params", "Show the last lookup's parsed filters.");
        line(stack, "/manaslogger page <n>", "Re-render lookup at given page.");
        line(stack, "/manaslogger purge t:<duration>", "Drop rows older than duration.");
        line(stack, "/manaslogger status", "Show version, uptime, queue size, row counts.");
        line(stack, "/manaslogger reload", "Re-read config files.");
        line(stack, "/manaslogger consumer pause|resume", "Control the writer thread.");
        line(stack, "/manaslogger rollback <filters>", "Preview a rollback; click footer to confirm.");
        line(stack, "/manaslogger rollback confirm|cancel", "Apply / discard the pending rollback.");
        line(stack, "/manaslogger restore <filters>", "Preview a restore (re-apply rolled-back rows).");
        line(stack, "/manaslogger restore confirm|cancel", "Apply / discard the pending restore.");
        line(stack, "/manaslogger undo", "Reverse your most recent rollback or restore.");
        line(stack, "Alias", "/ml - same tree as /manaslogger.");
    }

    /**
     * Command and description are appended into one component so each entry arrives as a single
     * chat message, indented by two spaces.
     */
    private static void line(CommandSourceStack stack, String cmd, String desc) {
        stack.sendSystemMessage(Component.literal("  " + cmd + " ").withStyle(ChatFormatting.YELLOW)
                .append(Component.literal("- " + desc).withStyle(ChatFormatting.GRAY)));
    }
}
