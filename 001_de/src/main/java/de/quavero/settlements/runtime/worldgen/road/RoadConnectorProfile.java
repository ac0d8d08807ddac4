/*
 * Describes and validates one road connector profile read from JSON through CODEC, whose field
 * ranges mirror the checks in the compact constructor so directly built instances obey the same
 * limits. The constructor canonicalises ids, normalises the optional mod namespace, and
 * deduplicates and sorts road class lists and ports. It then enforces a split by sourceKind:
 * STRUCTURE profiles must carry a target registry id, a footprint and enough ports lying inside
 * it, while the other kinds must carry none of these. Nested RelativeFootprint and Port records
 * validate their own geometry, and a shared enumCodec reads enum names case-insensitively and
 * writes them in lowercase.
 */
package de.quavero.settlements.runtime.worldgen.road;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.runtime.planner.CardinalDirection;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * Immutable road attachment profile. Structure port geometry is relative to the target structure;
 * planned city and district profiles receive their geometry at planning time.
 */
public record RoadConnectorProfile(
        int schemaVersion,
        String profileId,
        RoadConnectorProfile.SourceKind sourceKind,
        Optional<String> targetRegistryId,
        Optional<String> optionalMod,
        int priority,
        int selectionWeight,
        int maximumConnections,
        int clearanceBlocks,
        List<RoadConnectorProfile.RoadClass> allowedRoadClasses,
        Optional<RoadConnectorProfile.RelativeFootprint> relativeFootprint,
        List<RoadConnectorProfile.Port> ports
) {
    public static final int CURRENT_SCHEMA_VERSION = 1;
    private static final Codec<SourceKind> SOURCE_KIND_CODEC = enumCodec(SourceKind.class);
    private static final Codec<RoadClass> ROAD_CLASS_CODEC = enumCodec(RoadClass.class);
    /**
     * JSON field names are snake_case; schema_version is accepted only as 1, and out-of-range
     * numbers fail decoding before the constructor runs.
     */
    public static final Codec<RoadConnectorProfile> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(1, 1).fieldOf("schema_version").forGetter(RoadConnectorProfile::schemaVersion),
            Codec.STRING.fieldOf("profile_id").forGetter(RoadConnectorProfile::profileId),
            SOURCE_KIND_CODEC.fieldOf("source_kind").forGetter(RoadConnectorProfile::sourceKind),
            Codec.STRING.optionalFieldOf("target_registry_id").forGetter(RoadConnectorProfile::targetRegistryId),
            Codec.STRING.optionalFieldOf("optional_mod").forGetter(RoadConnectorProfile::optionalMod),
            Codec.intRange(0, 10_000).fieldOf("priority").forGetter(RoadConnectorProfile::priority),
            Codec.intRange(1, 10_000).fieldOf("selection_weight").forGetter(RoadConnectorProfile::selectionWeight),
            Codec.intRange(1, 8).fieldOf("maximum_connections").forGetter(RoadConnectorProfile::maximumConnections),
            Codec.intRange(0, 512).fieldOf("clearance_blocks").forGetter(RoadConnectorProfile::clearanceBlocks),
            ROAD_CLASS_CODEC.listOf().fieldOf("allowed_road_classes").forGetter(RoadConnectorProfile::allowedRoadClasses),
            RelativeFootprint.CODEC.optionalFieldOf("relative_footprint").forGetter(RoadConnectorProfile::relativeFootprint),
            Port.CODEC.listOf().fieldOf("ports").forGetter(RoadConnectorProfile::ports)
    ).apply(instance, RoadConnectorProfile::new));

    public RoadConnectorProfile {
        if (schemaVersion != CURRENT_SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported road connector schema " + schemaVersion);
        }
        profileId = canonicalId(profileId, "profile id");
        Objects.requireNonNull(sourceKind, "road connector source kind");
        // Null Optionals from direct construction become empty instead of failing.
        targetRegistryId = targetRegistryId == null
                ? Optional.empty()
                : targetRegistryId.map(value -> canonicalId(value, "target registry id"));
        // The optional mod is trimmed and lowercased, so " MyMod " is stored as "mymod".
        optionalMod = optionalMod == null ? Optional.empty() : optionalMod.map(value -> namespace(value, "optional mod"));
        if (
                priority < 0 || priority > 10_000 || selectionWeight < 1 || selectionWeight > 10_000
                        || maximumConnections < 1 || maximumConnections > 8
                        || clearanceBlocks < 0 || clearanceBlocks > 512
        ) {
            throw new IllegalArgumentException("road connector limits are outside the bounded contract");
        }
        Objects.requireNonNull(allowedRoadClasses, "allowed road classes");
        // Duplicates are dropped and classes sorted by enum declaration order, so [TRAIL, PRIMARY,
        // TRAIL] becomes [PRIMARY, TRAIL]; accepts and record equality then do not depend on
        // authoring order.
        allowedRoadClasses = allowedRoadClasses.stream()
                .map(value -> Objects.requireNonNull(value, "allowed road class"))
                .distinct()
                .sorted()
                .toList();
        if (allowedRoadClasses.isEmpty()) {
            throw new IllegalArgumentException("road connector needs at least one road class");
        }
        relativeFootprint = relativeFootprint == null ? Optional.empty() : relativeFootprint;
        Objects.requireNonNull(ports, "road connector ports");
        // Ports are sorted by id before the duplicate check, so the stored order does not depend
        // on the order in the file.
        ports = ports.stream()
                .map(value -> Objects.requireNonNull(value, "road connector port"))
                .sorted(Comparator.comparing(Port::id))
                .toList();
        if (ports.stream().map(Port::id).distinct().count() != ports.size()) {
            throw new IllegalArgumentException("duplicate road connector port id");
        }
        // Port classes must be a subset of the profile's: a port allowing TRAIL under a profile
        // that allows only PRIMARY is rejected.
        for (Port port : ports) {
            if (!allowedRoadClasses.containsAll(port.allowedRoadClasses())) {
                throw new IllegalArgumentException("port allows a road class forbidden by its profile");
            }
        }
        // PLANNED_CITY and DISTRICT_SOCKET fall into the else branch and must leave target, mod,
        // footprint and ports all empty.
        if (sourceKind == SourceKind.STRUCTURE) {
            String registryId = targetRegistryId.orElseThrow(() ->
                    new IllegalArgumentException("structure connector needs an exact registry id")
            );
            RelativeFootprint footprint = relativeFootprint.orElseThrow(() ->
                    new IllegalArgumentException("structure connector needs an authored footprint")
            );
            // Each allowed connection needs its own authored port: maximumConnections 3 with two
            // ports is rejected.
            if (ports.isEmpty() || maximumConnections > ports.size()) {
                throw new IllegalArgumentException("structure connector needs enough authored ports");
            }
            // Only x and z are checked against the footprint; relativeY is not bounded here.
            for (Port port : ports) {
                if (!footprint.contains(port.relativeX(), port.relativeZ())) {
                    throw new IllegalArgumentException("structure connector port leaves its footprint");
                }
            }
            // When an optional mod is given, it must equal the value m_135827_ returns for the
            // parsed target registry id.
            optionalMod.ifPresent(namespace -> {
                if (!ResourceLocation.parse(registryId).m_135827_().equals(namespace)) {
                    throw new IllegalArgumentException(
                            "optional mod does not own target registry id " + registryId
                    );
                }
            });
        } else if (
                targetRegistryId.isPresent() || optionalMod.isPresent()
                        || relativeFootprint.isPresent() || !ports.isEmpty()
        ) {
            throw new IllegalArgumentException("planned city/district profiles receive exact geometry at planning time");
        }
    }

    /**
     * Looks up the deduplicated, sorted list built in the constructor.
     */
    public boolean accepts(RoadClass roadClass) {
        return allowedRoadClasses.contains(roadClass);
    }

    /**
     * Accepts an id only if parsing and printing it yields the same string, so ids without an
     * explicit namespace are refused; malformed ones throw from parse itself.
     */
    private static String canonicalId(String value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " is required");
        }
        if (!ResourceLocation.parse(value).toString().equals(value)) {
            throw new IllegalArgumentException(name + " must be canonical: " + value);
        }
        return value;
    }

    private static String namespace(String value, String name) {
        // A null value becomes an empty string, which the regex rejects because it needs at least
        // one character.
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (!normalized.matches("[a-z0-9_.-]+")) {
            throw new IllegalArgumentException(name + " is not a canonical namespace");
        }
        return normalized;
    }

    private static <E extends Enum<E>> Codec<E> enumCodec(Class<E> type) {
        // Decoding trims and uppercases before Enum.valueOf, so " primary" reads as PRIMARY. An
        // unknown name makes valueOf throw, which becomes a DataResult error instead of an
        // exception. Encoding writes the lowercase constant name.
        return Codec.STRING.comapFlatMap(value -> {
            try {
                return DataResult.success(Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT)));
            } catch (RuntimeException error) {
                return DataResult.error(() -> "unknown " + type.getSimpleName() + " " + value);
            }
        }, value -> value.name().toLowerCase(Locale.ROOT));
    }

    public enum SourceKind {
        PLANNED_CITY,
        DISTRICT_SOCKET,
        STRUCTURE
    }

    public enum RoadClass {
        PRIMARY,
        LOCAL,
        TRAIL
    }

    public record RelativeFootprint(int minX, int minZ, int maxX, int maxZ) {
        public static final Codec<RelativeFootprint> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.intRange(-2_048, 2_048).fieldOf("min_x").forGetter(RelativeFootprint::minX),
                Codec.intRange(-2_048, 2_048).fieldOf("min_z").forGetter(RelativeFootprint::minZ),
                Codec.intRange(-2_048, 2_048).fieldOf("max_x").forGetter(RelativeFootprint::maxX),
                Codec.intRange(-2_048, 2_048).fieldOf("max_z").forGetter(RelativeFootprint::maxZ)
        ).apply(instance, RelativeFootprint::new));

        /**
         * Bounds are inclusive, so the width is max - min + 1 and may be at most 2048: -1024..1023
         * passes, while -1024..1024 (2049) fails. Long arithmetic keeps the subtraction from
         * overflowing when the constructor is called directly with extreme ints.
         */
        public RelativeFootprint {
            if (
                    minX > maxX || minZ > maxZ
                            || (long) maxX - minX + 1L > 2_048L
                            || (long) maxZ - minZ + 1L > 2_048L
            ) {
                throw new IllegalArgumentException("invalid relative structure footprint");
            }
        }

        /**
         * Inclusive on all four edges.
         */
        public boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }
    }

    public record Port(
            String id,
            int relativeX,
            int relativeY,
            int relativeZ,
            CardinalDirection outward,
            int widthBlocks,
            List<RoadConnectorProfile.RoadClass> allowedRoadClasses
    ) {
        private static final Codec<CardinalDirection> DIRECTION_CODEC = enumCodec(CardinalDirection.class);
        private static final Codec<RoadClass> PORT_ROAD_CLASS_CODEC = enumCodec(RoadClass.class);
        /**
         * Coordinate ranges are enforced only by this codec; the constructor checks id, direction,
         * width and classes but not coordinates.
         */
        public static final Codec<Port> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("id").forGetter(Port::id),
                Codec.intRange(-2_048, 2_048).fieldOf("relative_x").forGetter(Port::relativeX),
                Codec.intRange(-2_048, 2_048).fieldOf("relative_y").forGetter(Port::relativeY),
                Codec.intRange(-2_048, 2_048).fieldOf("relative_z").forGetter(Port::relativeZ),
                DIRECTION_CODEC.fieldOf("outward").forGetter(Port::outward),
                Codec.intRange(1, 16).fieldOf("width_blocks").forGetter(Port::widthBlocks),
                PORT_ROAD_CLASS_CODEC.listOf().fieldOf("allowed_road_classes")
                        .forGetter(Port::allowedRoadClasses)
        ).apply(instance, Port::new));

        public Port {
            if (id == null || !id.matches("[a-z0-9._-]+")) {
                throw new IllegalArgumentException("invalid road connector port id");
            }
            Objects.requireNonNull(outward, "road connector port direction");
            if (widthBlocks < 1 || widthBlocks > 16) {
                throw new IllegalArgumentException("road connector port width is outside 1..16");
            }
            Objects.requireNonNull(allowedRoadClasses, "port road classes");
            // Normalised like the profile's list (deduplicated, declaration order), so the subset
            // check in the profile compares like with like.
            allowedRoadClasses = allowedRoadClasses.stream()
                    .map(value -> Objects.requireNonNull(value, "port road class"))
                    .distinct()
                    .sorted()
                    .toList();
            if (allowedRoadClasses.isEmpty()) {
                throw new IllegalArgumentException("road connector port needs a road class");
            }
        }
    }
}
