// Stand-in for de.ixvenia.dtccore.api.DtcStructureConnectorSnapshot (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** The connector targets the registered providers publish, with the registry fingerprint they came from. */
public record DtcStructureConnectorSnapshot(int schemaVersion, String providerRegistryFingerprint, List<Target> targets) {
    public static final int SCHEMA_VERSION = 1;

    public DtcStructureConnectorSnapshot {
        Objects.requireNonNull(providerRegistryFingerprint, "providerRegistryFingerprint");
        targets = List.copyOf(targets);
    }

    public enum Rotation { NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90 }

    public enum Mirror { NONE, LEFT_RIGHT, FRONT_BACK }

    public enum HorizontalDirection { NORTH, EAST, SOUTH, WEST }

    public record Point(int x, int y, int z) {}

    public record Bounds(Point minimum, Point maximum) {
        public Bounds {
            Objects.requireNonNull(minimum);
            Objects.requireNonNull(maximum);
            if (minimum.x() > maximum.x() || minimum.y() > maximum.y() || minimum.z() > maximum.z()) {
                throw new IllegalArgumentException("Inverted connector bounds");
            }
        }
    }

    public record Entrance(String entranceId, Point position, HorizontalDirection outward, int clearWidth, int clearHeight) {
        public Entrance {
            Objects.requireNonNull(entranceId);
            Objects.requireNonNull(position);
            Objects.requireNonNull(outward);
            if (clearWidth < 1 || clearHeight < 1) throw new IllegalArgumentException("Entrance needs a clear opening");
        }
    }

    public record Target(String instanceId, String providerId, String definitionId, String structureId,
                         DtcStructureConnectorTargetPolicy targetPolicy, DtcStructureConnectorStatus status,
                         DtcStructureConnectorCategory category, Optional<String> dimensionId, Optional<Point> anchor,
                         Optional<Bounds> bounds, Rotation rotation, Mirror mirror, List<Entrance> entrances,
                         Set<DtcStructureConnectorConnectionType> allowedConnectionTypes, int minimumSeparationBlocks,
                         String statusDetail) {
        public Target {
            Objects.requireNonNull(instanceId);
            Objects.requireNonNull(providerId);
            Objects.requireNonNull(definitionId);
            Objects.requireNonNull(structureId);
            Objects.requireNonNull(targetPolicy);
            Objects.requireNonNull(status);
            Objects.requireNonNull(category);
            Objects.requireNonNull(dimensionId);
            Objects.requireNonNull(anchor);
            Objects.requireNonNull(bounds);
            Objects.requireNonNull(rotation);
            Objects.requireNonNull(mirror);
            entrances = List.copyOf(entrances);
            allowedConnectionTypes = Set.copyOf(allowedConnectionTypes);
            statusDetail = statusDetail == null ? "" : statusDetail;
            if (minimumSeparationBlocks < 0) throw new IllegalArgumentException("Negative separation");
        }
    }
}
