/*
 * Holds a blueprint's planned roads to external structures as an immutable list tied to the
 * blueprint's plan hash. The constructor treats a null list as empty, rejects null connections,
 * and orders connections by startId in natural String order. Connections that share a startId keep
 * their input order, because the stream sort is stable.
 */
package de.quavero.settlements.runtime.worldgen.v3.poi;

import de.quavero.settlements.runtime.worldgen.v3.plan.WorldBlueprintV3;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * The roads a blueprint plans from its cities to confirmed external structures, bound to the
 * blueprint's plan hash. Connections are ordered by structure start id.
 */
public record ExternalPoiConnectionPlan(int planVersion, String blueprintPlanHash, List<Connection> connections) {
    /**
     * The version stamped by empty(). The constructor accepts any planVersion.
     */
    public static final int PLAN_VERSION = 1;

    public ExternalPoiConnectionPlan {
        Objects.requireNonNull(blueprintPlanHash, "blueprint plan hash");
        connections = connections == null ? List.of() : connections.stream()
                .map(connection -> Objects.requireNonNull(connection, "connection"))
                .sorted(Comparator.comparing(Connection::startId))
                .toList();
    }

    /** A plan that connects nothing. */
    public static ExternalPoiConnectionPlan empty(String blueprintPlanHash) {
        // Still needs a non-null plan hash, which the constructor checks.
        return new ExternalPoiConnectionPlan(PLAN_VERSION, blueprintPlanHash, List.of());
    }

    /** One planned connection from a city to a structure entrance. */
    public record Connection(
            String startId,
            String structureId,
            String cityId,
            ExternalPoiConnectionProfile.Category category,
            ExternalPoiConnectionProfile.ConnectionType connectionType,
            WorldBlueprintV3.Point cityPoint,
            WorldBlueprintV3.Point poiEntrance,
            ExternalPoiConnectionProfile.Direction entranceOutward,
            int distanceBlocks,
            int widthBlocks,
            String surfaceMaterial,
            int maximumGradePermille,
            boolean bridgeAllowed) {
        public Connection {
            // Every reference field is required. The non-null startId is what lets the enclosing
            // plan's constructor sort on it without failing.
            Objects.requireNonNull(startId, "start id");
            Objects.requireNonNull(structureId, "structure id");
            Objects.requireNonNull(cityId, "city id");
            Objects.requireNonNull(category, "category");
            Objects.requireNonNull(connectionType, "connection type");
            Objects.requireNonNull(cityPoint, "city point");
            Objects.requireNonNull(poiEntrance, "POI entrance");
            Objects.requireNonNull(entranceOutward, "entrance direction");
            Objects.requireNonNull(surfaceMaterial, "surface material");
        }
    }
}
