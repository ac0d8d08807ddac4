/*
 * Road network: each grid cell mapped to the directions it connects in. The constructor rebuilds
 * the map sorted by GridPos (x, then z) with unmodifiable EnumSet values. Iteration over cells is
 * therefore deterministic whatever map the caller passes, and cells() returns that ordered,
 * unmodifiable key set.
 */
package de.quavero.settlements.runtime.planner;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public record RoadGraph(Map<GridPos, Set<CardinalDirection>> connections) {
    public RoadGraph(Map<GridPos, Set<CardinalDirection>> connections) {
        Map<GridPos, Set<CardinalDirection>> ordered = new LinkedHashMap<>();
        connections.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            // EnumSet.copyOf rejects an empty collection that is not itself an EnumSet, hence the
            // noneOf branch.
            EnumSet<CardinalDirection> directions = entry.getValue().isEmpty()
                    ? EnumSet.noneOf(CardinalDirection.class) : EnumSet.copyOf(entry.getValue());
            ordered.put(entry.getKey(), Collections.unmodifiableSet(directions));
        });
        this.connections = Collections.unmodifiableMap(ordered);
    }

    public Set<GridPos> cells() { return connections.keySet(); }
}
