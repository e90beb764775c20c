/*
 * Logs executed commands. onCommand reads the command's source and raw input, drops input matched
 * by the configured blacklist, and queues a CommandRow holding the user, dimension, block position
 * and the input. Blacklist matching uses the input with a leading slash added, while the stored
 * text keeps the reader's original form. The command is always passed on to execution.
 */
package io.github.jalrovia.manaslogger.event.player;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.CommandPerformEvent;

import io.github.jalrovia.manaslogger.ManasLogger;
import io.github.jalrovia.manaslogger.config.ManasLoggerConfig;
import io.github.jalrovia.manaslogger.config.ManasLoggerConfigs;
import io.github.jalrovia.manaslogger.consumer.CommandRow;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class CommandListener {
    public static void register() {
        CommandPerformEvent.EVENT.register(CommandListener::onCommand);
    }

    private static EventResult onCommand(CommandPerformEvent ev) {
        if (ManasLogger.buffer() == null) return EventResult.pass();
        CommandSourceStack source = ev.getResults().getContext().getSource();
        String raw = ev.getResults().getReader().getString();
        String input = raw != null ? raw : "";
        // Adding the slash lets blacklist entries be written as /cmd whether or not the reader's
        // string carries one; for example msg bob hi is matched as /msg bob hi.
        String normalized = input.startsWith("/") ? input : "/" + input;
        if (isBlacklisted(normalized)) return EventResult.pass();
        String userName;
        String worldName = "minecraft:overworld";
        // Non-player sources default to the overworld at 0,0,0, and a source that has a level
        // replaces only the dimension.
        BlockPos pos = BlockPos.ZERO;

        if (source.getPlayer() instanceof ServerPlayer sp) {
            userName = sp.getName().getString();
            ResourceLocation worldId = sp.serverLevel().dimension().location();
            worldName = worldId.toString();
            pos = sp.blockPosition();
        } else {
            userName = source.getTextName();
            if (source.getLevel() != null) {
                worldName = source.getLevel().dimension().location().toString();
            }
        }
        ManasLogger.enqueue(new CommandRow(System.currentTimeMillis(),
                userName, worldName, pos.getX(), pos.getY(), pos.getZ(), input));
        return EventResult.pass();
    }
    /**
     * Blocks input when any prefix matches, unless any exception also matches. A null or empty
     * prefix list blocks nothing, and a null exception list excuses nothing. Example: prefix
     * /login with exception /login help blocks /login secret but not /login help.
     */
    private static boolean isBlacklisted(String input) {
        ManasLoggerConfig.Logging cfg = ManasLoggerConfigs.get().Logging;
        List<String> bl = cfg.commandBlacklistPrefixes;
        List<String> ex = cfg.commandBlacklistExceptions;
        if (bl == null || bl.isEmpty()) return false;
        boolean blocked = false;
        for (String prefix : bl) {
            if (matchesPrefix(input, prefix)) { blocked = true; break; }
        }
        if (!blocked) return false;
        if (ex != null) {
            for (String allow : ex) {
                if (matchesPrefix(input, allow)) return false;
            }
        }
        return true;
    }
    /**
     * Matches whole words only: /tp matches /tp and /tp a b, but not /tphere.
     */
    private static boolean matchesPrefix(String input, String prefix) {
        if (input.equals(prefix)) return true;
        return input.startsWith(prefix + " ");
    }
}
