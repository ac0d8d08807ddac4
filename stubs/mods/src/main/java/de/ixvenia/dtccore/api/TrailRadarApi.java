// Stand-in for de.ixvenia.dtccore.api.TrailRadarApi (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api;

import java.util.List;
import java.util.Objects;

/**
 * Client view of the animal trail radar: hidden, searching (with the ticks left) or tracking the
 * animals whose trails were found, in one dimension. The core's trail search publishes it.
 */
public final class TrailRadarApi {
    public enum Phase { HIDDEN, SEARCHING, TRACKING }

    /** One tracked animal: position and species id ("namespace:name"). */
    public record Marker(double x, double z, String species) {
        public Marker {
            Objects.requireNonNull(species, "species");
        }
    }

    public record View(Phase phase, String dimension, int remainingTicks, List<Marker> markers) {
        public static final View HIDDEN = new View(Phase.HIDDEN, "", 0, List.of());

        public View {
            Objects.requireNonNull(phase, "phase");
            Objects.requireNonNull(dimension, "dimension");
            markers = List.copyOf(markers);
            if (remainingTicks < 0) throw new IllegalArgumentException("Negative remaining ticks");
        }
    }

    private static volatile View current = View.HIDDEN;

    private TrailRadarApi() {}

    public static View view() {
        return current;
    }

    public static void publish(View view) {
        current = Objects.requireNonNull(view, "view");
    }
}
