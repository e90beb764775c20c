package io.github.jalrovia.manaslogger.consumer;

import io.github.jalrovia.manaslogger.api.Action;

/**
 * Sealed family of pending writes. Each row records the minimum the consumer needs to encode
 * one logged action.
 */
public sealed interface Row permits
        Row.Stub,
        BlockRow,
        ContainerRow,
        ItemRow,
        SignRow,
        ChatRow,
        CommandRow,
        SessionRow,
        EntityRow,
        IntegrationRow {

    /**
     * Every row must supply a time and a non-null action, because BatchBuffer picks the deque by
     * action().
     */
    long time();
    Action action();

    /** Actor name; row types without one return {@code null}. */
    default String userName() { return null; }

    /** Minimal row without a typed payload. */
    record Stub(Action action, long time, int payload) implements Row {}
}
