// Stand-in for de.ixvenia.dtccore.api.RecoveryRadarApi (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api;

import java.util.List;
import java.util.Objects;

/** Client list of the player's recovery points (where lost items wait), published by the core. */
public final class RecoveryRadarApi {
    public record Marker(String dimension, int x, int y, int z) {
        public Marker {
            Objects.requireNonNull(dimension, "dimension");
        }
    }

    private static volatile List<Marker> markers = List.of();

    private RecoveryRadarApi() {}

    public static List<Marker> markers() {
        return markers;
    }

    public static void publish(List<Marker> current) {
        markers = List.copyOf(current);
    }
}
