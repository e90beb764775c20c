/*
 * An immutable bundle of every lookup constraint FilterParser produces, plus an origin position
 * that the parser leaves null. Each of the twelve components may be null, and empty() builds the
 * record with all of them null. withRolledBack passes every other component by reference and swaps
 * only the rolled-back flag.
 */
package io.github.jalrovia.manaslogger.lookup;

import io.github.jalrovia.manaslogger.api.Action;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;

public record Filters(
        EnumSet<Action> actions,
        List<String> includeUsers,
        List<String> excludeUsers,
        Long maxAgeSeconds,
        Integer radius,
        BlockPos origin,
        String world,
        List<String> includeBlocks,
        List<String> excludeBlocks,
        List<String> includeEntities,
        List<String> excludeEntities,
        Boolean rolledBack
) {
    public static Filters empty() {
        return new Filters(null, null, null, null, null, null, null, null, null, null, null, null);
    }

    public Filters withRolledBack(Boolean v) {
        return new Filters(actions, includeUsers, excludeUsers, maxAgeSeconds, radius, origin, world,
                includeBlocks, excludeBlocks, includeEntities, excludeEntities, v);
    }
}
