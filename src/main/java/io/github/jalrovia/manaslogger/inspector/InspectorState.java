/*
 * Tracks which players have inspect mode on as a concurrent set of UUIDs; toggle flips a player's
 * membership and returns true when the mode was switched on.
 */
package io.github.jalrovia.manaslogger.inspector;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class InspectorState {

    private final Set<UUID> inspecting = ConcurrentHashMap.newKeySet();

    public boolean toggle(UUID playerId) {
        if (inspecting.add(playerId)) {
            return true;
        }
        inspecting.remove(playerId);
        return false;
    }

    public boolean isInspecting(UUID playerId) {
        return inspecting.contains(playerId);
    }
}
