/*
 * Describes, as an immutable record decoded from JSON by CODEC, how one external POI selector is
 * to be connected: its category, connection type, priority, allowed zones, access rules, an
 * optional entrance and a classification. The compact constructors turn the selector and surface
 * material into lowercase namespace:path ids. They also reject combinations that break the
 * exclusion rules, so any instance that exists already satisfies them. The flat accessors forward
 * to the nested AccessRules and Classification records. Direction and EntranceOffset let callers
 * turn an entrance by quarter turns along with a rotated structure.
 */
package de.quavero.settlements.runtime.worldgen.v3.poi;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/** Declarative connection profile for an external POI. */
public record ExternalPoiConnectionProfile(
        String selector,
        boolean structureTag,
        Category category,
        ConnectionType connectionType,
        int priority,
        List<MacroZone> allowedZones,
        AccessRules accessRules,
        Optional<EntranceOffset> entrance,
        Classification classification) {

    /**
     * Decoding limits priority to -1000..1000. When absent, structure_tag defaults to false,
     * allowed_zones to an empty list and entrance to an empty Optional. Decoded values then pass
     * through the compact constructor, so its checks apply to JSON input too.
     */
    public static final Codec<ExternalPoiConnectionProfile> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("selector").forGetter(ExternalPoiConnectionProfile::selector),
            Codec.BOOL.optionalFieldOf("structure_tag", false).forGetter(ExternalPoiConnectionProfile::structureTag),
            Category.CODEC.fieldOf("category").forGetter(ExternalPoiConnectionProfile::category),
            ConnectionType.CODEC.fieldOf("connection_type").forGetter(ExternalPoiConnectionProfile::connectionType),
            Codec.intRange(-1_000, 1_000).fieldOf("priority").forGetter(ExternalPoiConnectionProfile::priority),
            MacroZone.CODEC.listOf().optionalFieldOf("allowed_zones", List.of()).forGetter(ExternalPoiConnectionProfile::allowedZones),
            AccessRules.CODEC.fieldOf("access_rules").forGetter(ExternalPoiConnectionProfile::accessRules),
            EntranceOffset.CODEC.optionalFieldOf("entrance").forGetter(ExternalPoiConnectionProfile::entrance),
            Classification.CODEC.fieldOf("classification").forGetter(ExternalPoiConnectionProfile::classification)
    ).apply(instance, ExternalPoiConnectionProfile::new));

    /**
     * Null lists and optionals are replaced by empty ones, and allowed zones are copied into an
     * immutable list. A null category, connection type, access rules or classification throws
     * NullPointerException. Classification must be non-null before its flags are read below.
     */
    public ExternalPoiConnectionProfile {
        selector = resourceId(selector);
        category = Objects.requireNonNull(category, "POI category");
        connectionType = Objects.requireNonNull(connectionType, "connection type");
        allowedZones = allowedZones == null ? List.of() : List.copyOf(allowedZones);
        accessRules = Objects.requireNonNull(accessRules, "POI access rules");
        entrance = entrance == null ? Optional.empty() : entrance;
        classification = Objects.requireNonNull(classification, "POI classification");
        // A profile counts as excluded when its category is NO_CONNECTION or it is underground,
        // aquatic or secret. Being excluded and using NONE must agree both ways: an aquatic
        // profile with GRAVEL_ACCESS fails, and so does a URBAN_MAJOR profile with no flags that
        // asks for NONE.
        boolean excluded = category == Category.NO_CONNECTION
                || classification.underground()
                || classification.aquatic()
                || classification.secret();
        if (excluded != (connectionType == ConnectionType.NONE)) {
            throw new IllegalArgumentException("excluded POI profile must use NONE and vice versa");
        }
        // WILDERNESS_POI accepts only FOOTPATH or NONE, so FOOTPATH_TO_PERIMETER and every access
        // road type are rejected.
        if (category == Category.WILDERNESS_POI
                && connectionType != ConnectionType.FOOTPATH
                && connectionType != ConnectionType.NONE) {
            throw new IllegalArgumentException("wilderness POIs cannot receive broad roads");
        }
    }

    public int minimumDistanceBlocks() {
        return accessRules.minimumDistanceBlocks();
    }

    public int maximumDistanceBlocks() {
        return accessRules.maximumDistanceBlocks();
    }

    public int roadWidthBlocks() {
        return accessRules.roadWidthBlocks();
    }

    public String surfaceMaterial() {
        return accessRules.surfaceMaterial();
    }

    public int maximumGradePermille() {
        return accessRules.maximumGradePermille();
    }

    public boolean bridgeAllowed() {
        return accessRules.bridgeAllowed();
    }

    public int safetyDistanceBlocks() {
        return accessRules.safetyDistanceBlocks();
    }

    public boolean underground() {
        return classification.underground();
    }

    public boolean aquatic() {
        return classification.aquatic();
    }

    public boolean secret() {
        return classification.secret();
    }

    public Optional<String> exclusionReason() {
        return classification.exclusionReason();
    }

    /**
     * The codec bounds each number: distances 0..1000, width 1..9, grade 0..500 permille and
     * safety 0..256. Only the constructor checks that the minimum does not exceed the maximum, and
     * equal values such as 40 and 40 pass.
     */
    public record AccessRules(
            int minimumDistanceBlocks,
            int maximumDistanceBlocks,
            int roadWidthBlocks,
            String surfaceMaterial,
            int maximumGradePermille,
            boolean bridgeAllowed,
            int safetyDistanceBlocks) {

        public static final Codec<AccessRules> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.intRange(0, 1_000).fieldOf("minimum_distance_blocks").forGetter(AccessRules::minimumDistanceBlocks),
                Codec.intRange(0, 1_000).fieldOf("maximum_distance_blocks").forGetter(AccessRules::maximumDistanceBlocks),
                Codec.intRange(1, 9).fieldOf("road_width_blocks").forGetter(AccessRules::roadWidthBlocks),
                Codec.STRING.fieldOf("surface_material").forGetter(AccessRules::surfaceMaterial),
                Codec.intRange(0, 500).fieldOf("maximum_grade_permille").forGetter(AccessRules::maximumGradePermille),
                Codec.BOOL.fieldOf("bridge_allowed").forGetter(AccessRules::bridgeAllowed),
                Codec.intRange(0, 256).fieldOf("safety_distance_blocks").forGetter(AccessRules::safetyDistanceBlocks)
        ).apply(instance, AccessRules::new));

        public AccessRules {
            surfaceMaterial = resourceId(surfaceMaterial);
            if (minimumDistanceBlocks > maximumDistanceBlocks) {
                throw new IllegalArgumentException("POI minimum distance exceeds maximum");
            }
        }
    }

    /**
     * All three flags default to false when absent from JSON, and any true flag makes the owning
     * profile count as excluded.
     */
    public record Classification(
            boolean underground,
            boolean aquatic,
            boolean secret,
            Optional<String> exclusionReason) {

        public static final Codec<Classification> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.BOOL.optionalFieldOf("underground", false).forGetter(Classification::underground),
                Codec.BOOL.optionalFieldOf("aquatic", false).forGetter(Classification::aquatic),
                Codec.BOOL.optionalFieldOf("secret", false).forGetter(Classification::secret),
                Codec.STRING.optionalFieldOf("exclusion_reason").forGetter(Classification::exclusionReason)
        ).apply(instance, Classification::new));

        public Classification {
            exclusionReason = exclusionReason == null ? Optional.empty() : exclusionReason;
        }
    }

    /** Fixed author-facing codecs without Java ordinal encoding. */
    public enum Category {
        URBAN_MAJOR,
        RURAL_ACCESS,
        WILDERNESS_POI,
        NO_CONNECTION;

        /**
         * Decoding upper-cases with Locale.ROOT before valueOf, so "rural_access" and
         * "RURAL_ACCESS" both yield RURAL_ACCESS, and encoding writes the lowercase name. A name
         * matching no constant makes valueOf throw IllegalArgumentException.
         */
        public static final Codec<Category> CODEC = Codec.STRING.xmap(
                value -> valueOf(value.toUpperCase(Locale.ROOT)),
                value -> value.name().toLowerCase(Locale.ROOT));
    }

    /**
     * NONE is reserved for excluded profiles and excluded profiles must use it, as the profile
     * constructor enforces; ConnectionType's codec uses the same case-insensitive name scheme as
     * Category.
     */
    public enum ConnectionType {
        ASPHALT_ACCESS,
        GRAVEL_ACCESS,
        DIRT_ACCESS,
        FOOTPATH,
        FOOTPATH_TO_PERIMETER,
        NONE;

        public static final Codec<ConnectionType> CODEC = Codec.STRING.xmap(
                value -> valueOf(value.toUpperCase(Locale.ROOT)),
                value -> value.name().toLowerCase(Locale.ROOT));
    }

    /**
     * rotate walks the declaration order NORTH, EAST, SOUTH, WEST, so reordering the constants
     * would change every rotation. The steps put EAST at +x and SOUTH at +z.
     */
    public enum Direction {
        NORTH(0, -1),
        EAST(1, 0),
        SOUTH(0, 1),
        WEST(-1, 0);

        public static final Codec<Direction> CODEC = Codec.STRING.xmap(
                value -> valueOf(value.toUpperCase(Locale.ROOT)),
                value -> value.name().toLowerCase(Locale.ROOT));

        private final int stepX;
        private final int stepZ;

        Direction(int stepX, int stepZ) {
            this.stepX = stepX;
            this.stepZ = stepZ;
        }

        public int stepX() {
            return stepX;
        }

        public int stepZ() {
            return stepZ;
        }

        /**
         * Turns advance through declaration order, and floorMod keeps negative counts in range.
         * NORTH.rotate(1) is EAST, and NORTH.rotate(-1) takes index floorMod(-1, 4) = 3, which is
         * WEST.
         */
        public Direction rotate(int quarterTurns) {
            return values()[Math.floorMod(ordinal() + quarterTurns, values().length)];
        }
    }

    public record EntranceOffset(int x, int z, Direction outward) {

        public static final Codec<EntranceOffset> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("x").forGetter(EntranceOffset::x),
                Codec.INT.fieldOf("z").forGetter(EntranceOffset::z),
                Direction.CODEC.fieldOf("outward").forGetter(EntranceOffset::outward)
        ).apply(instance, EntranceOffset::new));

        public EntranceOffset {
            outward = Objects.requireNonNull(outward, "entrance direction");
        }

        /**
         * Normalizes the turn count to 0..3 and maps (x, z) to (-z, x) per turn, turning outward
         * by the same count so position and facing stay aligned. For example, (2, 0,
         * EAST).rotate(1) gives (0, 2, SOUTH), while rotate(-1) runs three turns and gives (0, -2,
         * NORTH).
         */
        public EntranceOffset rotate(int quarterTurns) {
            int turns = Math.floorMod(quarterTurns, 4);
            int rotatedX = x;
            int rotatedZ = z;
            for (int index = 0; index < turns; index++) {
                // oldX keeps the pre-turn x because rotatedX is overwritten before rotatedZ needs
                // it.
                int oldX = rotatedX;
                rotatedX = -rotatedZ;
                rotatedZ = oldX;
            }
            return new EntranceOffset(rotatedX, rotatedZ, outward.rotate(turns));
        }
    }

    /**
     * Trims and lowercases with Locale.ROOT, then requires namespace:path using lowercase letters,
     * digits, '_', '.' and '-', with '/' allowed only in the path. " Minecraft:Oak_Planks "
     * becomes "minecraft:oak_planks". A null value or one without a colon throws
     * IllegalArgumentException.
     */
    private static String resourceId(String raw) {
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if (!value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("expected canonical resource id: " + raw);
        }
        return value;
    }
}
