package io.github.jalrovia.manaslogger.lookup;

/** One log row, already resolved to human-readable names. */
public record LookupResult(
        long   timeMs,
        String userName,
        String userUuid,   // nullable
        String worldName,
        int    x, int y, int z,
        String materialName,    // block, entity, item, message, …
        int    actionId,
        String sourceEntity,    // nullable
        int    amount,
        String ability  // nullable
) {
    /** Convenience constructor for rows without an ability. */
    public LookupResult(long timeMs, String userName, String userUuid, String worldName, int x, int y,
                        int z, String materialName, int actionId, String sourceEntity, int amount) {
        // A null ability makes the renderer leave out the "via <ability>" segment.
        this(timeMs, userName, userUuid, worldName, x, y, z, materialName, actionId, sourceEntity, amount, null);
    }
}
