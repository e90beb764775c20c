/*
 * Logs chat: register attaches onChat to Architectury's chat-received event, and each message with
 * a non-null player and message becomes a ChatRow of timestamp, player name and plain message
 * text, queued unless ManasLogger.buffer() is null; the message always passes on unchanged.
 */
package io.github.jalrovia.manaslogger.event.player;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.ChatEvent;

import io.github.jalrovia.manaslogger.ManasLogger;
import io.github.jalrovia.manaslogger.consumer.ChatRow;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class ChatListener {
    public static void register() {
        ChatEvent.RECEIVED.register(ChatListener::onChat);
    }
    private static EventResult onChat(ServerPlayer player, Component message) {
        if (player == null || message == null) return EventResult.pass();
        if (ManasLogger.buffer() == null) return EventResult.pass();
        ManasLogger.enqueue(new ChatRow(System.currentTimeMillis(),
                player.getName().getString(), message.getString()));
        return EventResult.pass();
    }
}
