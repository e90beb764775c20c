/*
 * Records one command together with where it was issued. Action is a component here, so other
 * Action values can reuse this shape.
 */
package io.github.jalrovia.manaslogger.consumer;

import io.github.jalrovia.manaslogger.api.Action;

/** Row for command events. */
public record CommandRow(long time, String userName, String worldName,
                         int x, int y, int z, String command, Action action) implements Row {
    /**
     * Shorthand that fixes action to COMMAND.
     */
    public CommandRow(long time, String userName, String worldName, int x, int y, int z, String command) {
        this(time, userName, worldName, x, y, z, command, Action.COMMAND);
    }
}
