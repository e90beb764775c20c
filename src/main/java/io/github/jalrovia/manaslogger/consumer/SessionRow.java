/*
 * Records one session event. The optional death details (cause, damageType, ability) come from
 * three constructors, each filling more of them.
 */
package io.github.jalrovia.manaslogger.consumer;

import io.github.jalrovia.manaslogger.api.Action;

/** Row for player session events (join, quit, death). */
public record SessionRow(long time, String userName, String worldName,
                         int x, int y, int z, Action action,
                         String cause, String damageType, String ability) implements Row {
    /**
     * Join and quit shape: cause, damageType and ability are all null.
     */
    public SessionRow(long time, String userName, String worldName, int x, int y, int z, Action action) {
        this(time, userName, worldName, x, y, z, action, null, null, null);
    }
    /**
     * Death without an ability: only ability is left null.
     */
    public SessionRow(long time, String userName, String worldName, int x, int y, int z, Action action, String cause, String damageType) {
        this(time, userName, worldName, x, y, z, action, cause, damageType, null);
    }
}
