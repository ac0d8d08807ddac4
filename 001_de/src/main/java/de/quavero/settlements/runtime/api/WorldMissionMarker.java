/*
 * Mission marker with position, facing and settings; null settings become an empty map, others an
 * unmodifiable copy.
 */
package de.quavero.settlements.runtime.api;

import java.util.Map;

public record WorldMissionMarker(String markerId, String markerType,
        WorldPoint position, String facing, Map<String, String> settings) {
    public WorldMissionMarker {
        settings = settings == null ? Map.of() : Map.copyOf(settings);
    }
}
