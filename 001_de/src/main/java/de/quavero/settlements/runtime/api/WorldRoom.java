/*
 * Room with block bounds, interior, exterior and roof flags and sleeper groups; null groups become
 * an empty list, others an unmodifiable copy.
 */
package de.quavero.settlements.runtime.api;

import java.util.List;

public record WorldRoom(String roomId, BlockBox bounds, boolean interior,
        boolean exterior, boolean roof, List<String> sleeperGroups) {
    public WorldRoom {
        sleeperGroups = sleeperGroups == null ? List.of() : List.copyOf(sleeperGroups);
    }
}
