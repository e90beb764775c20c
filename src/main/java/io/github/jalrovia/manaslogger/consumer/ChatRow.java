/*
 * Stores one chat line with its sender and time; action() always reports CHAT.
 */
package io.github.jalrovia.manaslogger.consumer;

import io.github.jalrovia.manaslogger.api.Action;

/** Row for chat events. */
public record ChatRow(long time, String userName, String message) implements Row {
    @Override public Action action() { return Action.CHAT; }
}
