/*
 * Carries one logged block change as an immutable row. The canonical constructor takes state, NBT
 * and source entity as well, while the short one sets all three to null.
 */
package io.github.jalrovia.manaslogger.consumer;

import io.github.jalrovia.manaslogger.api.Action;

/** Row for block events - carries coordinates + material + optional NBT + BlockState for rollback. */
public record BlockRow(long time, String userName, String worldName,
                       int x, int y, int z, String materialName,
                       String blockState, byte[] nbt, Action action, String sourceEntity) implements Row {
    /**
     * For callers that know only the material.
     */
    public BlockRow(long time, String userName, String worldName, int x, int y, int z, String materialName, Action action) {
        this(time, userName, worldName, x, y, z, materialName, null, null, action, null);
    }
}
