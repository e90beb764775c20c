package io.github.jalrovia.manaslogger.rollback;

import io.github.jalrovia.manaslogger.api.Action;

/**
 * One stored ml_block or ml_container row to reverse. blockState and nbt are null when not
 * recorded; itemId and amount are set for container rows only.
 */
public record RollbackRow(String table, long time, int wid, String worldName, int x, int y, int z,
                          Action action, String materialName, String blockState, byte[] nbt,
                          String itemId, int amount) {
    public int actionId() {
        return action.id();
    }

    /** Chunk x in the low 32 bits, chunk z in the high 32 bits. */
    public long chunkKey() {
        return ((long) (x >> 4) & 0xFFFFFFFFL) | (((long) (z >> 4) & 0xFFFFFFFFL) << 32);
    }
}
