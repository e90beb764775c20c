/*
 * Records one entity event. As with any record holding an array, equals and hashCode compare data
 * by reference, not by contents.
 */
package io.github.jalrovia.manaslogger.consumer;

import io.github.jalrovia.manaslogger.api.Action;

/** Row for entity events. {@code data} may be {@code null}. */
public record EntityRow(long time, String userName, String worldName,
                        int x, int y, int z, String entityType, byte[] data, Action action,
                        String damageType, String ability) implements Row {
    /**
     * Leaves damageType and ability null, which suits events with no damage context.
     */
    public EntityRow(long time, String userName, String worldName, int x, int y, int z, String entityType, byte[] data, Action action) {
        this(time, userName, worldName, x, y, z, entityType, data, action, null, null);
    }
}
