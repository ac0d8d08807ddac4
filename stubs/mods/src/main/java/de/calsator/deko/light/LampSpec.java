// Stand-in for de.calsator.deko.light.LampSpec (outside code that cannot be had here); members as the pack calls them.
package de.calsator.deko.light;

import java.util.List;
import java.util.Objects;

/**
 * A lamp model: its id and the boxes (sixteenths, modelled facing north) of its five plates:
 * base, stand, arm, shade and bulb.
 */
public record LampSpec(String id, List<double[]> plates) {
    public static final int PLATES = 5;

    public LampSpec {
        Objects.requireNonNull(id, "id");
        plates = List.copyOf(plates);
        if (plates.size() != PLATES) throw new IllegalArgumentException("A lamp has five plates");
    }
}
