/*
 * Defines and validates the regional plan of five mandatory capitals for one world and dimension,
 * and derives a SHA-256 root that identifies it. The compact constructor pins the environment
 * contract to its constants and rejects negative clearances. It also requires exactly one anchor
 * and one protection zone per BiomeRole, both in role order and paired by stable id, so code can
 * look a capital up by role ordinal. canonicalRootSha256 writes every field into a line-based text
 * in a fixed order and hashes it. The nested records check their own geometry, and a Footprint
 * keeps its rows sorted by z so containment is a bounds test plus a binary search.
 */
package com.ixnovik.cities.city.terrain.v4;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Regional plan of the five mandatory V4 capitals of one world: one anchor per biome role in role
 * order, its gateways, and the protected footprint each capital owns in the terrain plan.
 */
public record MandatoryCapitalRegionsV4(
        int revision,
        long worldSeed,
        String dimensionId,
        String macroLayoutRootSha256,
        CapitalTerrainProfileV4 terrainProfile,
        int environmentContractRevision,
        String environmentProfile,
        int environmentSeamBlendBlocks,
        int hydrologyClearanceBlocks,
        int reliefClearanceBlocks,
        int openBreakClearanceBlocks,
        List<CapitalRegion> anchors,
        List<ProtectionZone> protectionZones) {
    /** Schema of the canonical form that {@link #canonicalRootSha256()} hashes. */
    public static final String SCHEMA = "dtc-cities-mandatory-capital-regions-v5";
    /**
     * The constructor demands exactly this revision, and the canonical text records it, so a plan
     * of any other revision never validates here.
     */
    public static final int REVISION = 5;
    /** The only environment contract the V4 generator accepts. */
    public static final int ENVIRONMENT_CONTRACT_REVISION = 2;
    /**
     * This value, the contract revision and the seam blend width must all match the constructor
     * arguments exactly, or the plan is rejected.
     */
    public static final String ENVIRONMENT_PROFILE = "natural_seam_v2";
    public static final int ENVIRONMENT_SEAM_BLEND_BLOCKS = 64;

    /**
     * Validates the whole plan: the fixed contract values, non-negative clearances, and anchor and
     * zone lists that line up with BiomeRole index by index. Later code relies on that alignment
     * when it calls anchors().get(role.ordinal()).
     */
    public MandatoryCapitalRegionsV4 {
        if (revision != REVISION) {
            throw new IllegalArgumentException("Unsupported mandatory capital region revision: " + revision);
        }
        Objects.requireNonNull(dimensionId, "dimension id");
        requireSha256(macroLayoutRootSha256, "macro layout root");
        Objects.requireNonNull(terrainProfile, "terrain profile");
        Objects.requireNonNull(environmentProfile, "environment profile");
        if (environmentContractRevision != ENVIRONMENT_CONTRACT_REVISION
                || !ENVIRONMENT_PROFILE.equals(environmentProfile)
                || environmentSeamBlendBlocks != ENVIRONMENT_SEAM_BLEND_BLOCKS) {
            throw new IllegalArgumentException("Unsupported V4 capital environment contract");
        }
        if (hydrologyClearanceBlocks < 0 || reliefClearanceBlocks < 0 || openBreakClearanceBlocks < 0) {
            throw new IllegalArgumentException("Negative V4 capital clearance");
        }
        // The lists are copied before they are checked, so the checks hold for the stored
        // immutable lists; List.copyOf throws NullPointerException on a null list or a null
        // element.
        anchors = List.copyOf(anchors);
        protectionZones = List.copyOf(protectionZones);
        // One anchor per role, in role order, each with exactly one protection zone of its id.
        BiomeRole[] roles = BiomeRole.values();
        if (anchors.size() != roles.length || protectionZones.size() != roles.length) {
            throw new IllegalArgumentException("V4 capital plan needs exactly one anchor and zone per biome role");
        }
        // Roles are already distinct by position, but stable ids are free strings, so the set
        // rejects two anchors with the same id. Zone ids are matched to anchor ids by index and
        // are therefore distinct too.
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < roles.length; i++) {
            CapitalRegion anchor = anchors.get(i);
            if (anchor.biomeRole() != roles[i] || !ids.add(anchor.stableId())) {
                throw new IllegalArgumentException("V4 capital anchors are not one per role in role order");
            }
            if (!protectionZones.get(i).stableId().equals(anchor.stableId())) {
                throw new IllegalArgumentException("V4 protection zones do not follow the anchors");
            }
        }
    }

    /** Largest of the three terrain environment clearances. */
    public int terrainEnvironmentClearanceBlocks() {
        // Example: clearances of 8, 12 and 4 give 12.
        return Math.max(hydrologyClearanceBlocks, Math.max(reliefClearanceBlocks, openBreakClearanceBlocks));
    }

    /** The protection zone of the capital with the given stable id. */
    public ProtectionZone requireProtectionZone(String stableId) {
        // Zone ids are unique by construction, so findFirst returns the only match. An unknown id,
        // null included, throws IllegalArgumentException.
        return protectionZones.stream().filter(zone -> zone.stableId().equals(stableId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No V4 protection zone for " + stableId));
    }

    /**
     * SHA-256 of the canonical text form: every field in declaration order, one per line, so any
     * change to the plan gives another root.
     */
    public String canonicalRootSha256() {
        // Layout: a header of schema, revision, seed, dimension, macro root, profile id, the
        // environment contract line and the clearance line. Then comes one anchor line per capital
        // followed by its gateway lines, then one zone line per capital followed by one line per
        // row span.
        StringBuilder text = new StringBuilder(4096);
        text.append(SCHEMA).append('\n')
                .append(revision).append('\n')
                .append(worldSeed).append('\n')
                .append(dimensionId).append('\n')
                .append(macroLayoutRootSha256).append('\n')
                .append(terrainProfile.id()).append('\n')
                .append(environmentContractRevision).append(' ').append(environmentProfile).append(' ')
                .append(environmentSeamBlendBlocks).append('\n')
                .append(hydrologyClearanceBlocks).append(' ').append(reliefClearanceBlocks).append(' ')
                .append(openBreakClearanceBlocks).append('\n');
        for (CapitalRegion anchor : anchors) {
            // Biome roles and directions are written by enum name, so renaming a constant changes
            // every root.
            text.append("anchor ").append(anchor.stableId()).append(' ').append(anchor.biomeRole().name())
                    .append(' ').append(anchor.biomeId())
                    .append(' ').append(anchor.centerX()).append(' ').append(anchor.centerZ())
                    .append(' ').append(anchor.spawnX()).append(' ').append(anchor.spawnZ())
                    .append(' ').append(anchor.groundY()).append(' ');
            appendBounds(text, anchor.terrainReservation());
            text.append('\n');
            // Gateways are written in list order, so the same gateways in a different order give a
            // different root.
            for (GatewayRequirement gateway : anchor.gateways()) {
                text.append("gateway ").append(gateway.direction().name()).append(' ')
                        .append(gateway.groundY()).append(' ');
                appendBounds(text, gateway.bounds());
                text.append('\n');
            }
        }
        for (ProtectionZone zone : protectionZones) {
            text.append("zone ").append(zone.stableId()).append(' ');
            appendBounds(text, zone.footprint().bounds());
            text.append('\n');
            for (RowSpan span : zone.footprint().rowSpans()) {
                // A row span at z 40 covering x 10..20 is written as 40:10..20.
                text.append(span.z()).append(':').append(span.minX()).append("..").append(span.maxX()).append('\n');
            }
        }
        try {
            // HexFormat.of() writes lower-case digits, which is the 64-character form
            // requireSha256 accepts.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    private static void appendBounds(StringBuilder text, Bounds bounds) {
        // Bounds (-10, -5, 10, 5) are written as -10,-5..10,5.
        text.append(bounds.minX()).append(',').append(bounds.minZ()).append("..")
                .append(bounds.maxX()).append(',').append(bounds.maxZ());
    }

    /**
     * Accepts exactly 64 lower-case hex digits; upper-case digits, whitespace or any other length
     * throw IllegalArgumentException, and null throws NullPointerException with the given name.
     * Returns the value so it can be used inside an expression.
     */
    static String requireSha256(String value, String name) {
        Objects.requireNonNull(value, name);
        if (!value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(name + " is not a lower-case SHA-256: " + value);
        }
        return value;
    }

    /** The five capital biome roles, in canonical anchor order. */
    public enum BiomeRole {
        PINE_FOREST,
        BURNT_FOREST,
        DESERT,
        SNOW,
        RADIOACTIVE_WASTELAND;

        /** Stable id of this role's capital. */
        public String stableId() {
            // PINE_FOREST gives b7_cities:capital/pine_forest; Locale.ROOT keeps the lower-casing
            // independent of the default locale.
            return "b7_cities:capital/" + name().toLowerCase(Locale.ROOT);
        }

        /** Id of the biome this capital lies in. */
        public String biomeId() {
            // PINE_FOREST gives b7_biomes:pine_forest.
            return "b7_biomes:" + name().toLowerCase(Locale.ROOT);
        }
    }

    /** Side of a capital a gateway road leaves from. */
    public enum Direction {
        NORTH,
        EAST,
        SOUTH,
        WEST
    }

    /** Inclusive block rectangle. */
    public record Bounds(int minX, int minZ, int maxX, int maxZ) {
        /**
         * Both ranges are inclusive, so a minimum equal to its maximum is a valid one-cell
         * rectangle.
         */
        public Bounds {
            if (maxX < minX || maxZ < minZ) {
                throw new IllegalArgumentException("Empty V4 bounds");
            }
        }

        public boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }

        /**
         * Edges are inclusive, so rectangles that only share a border column, such as x 0..4 and x
         * 4..8 with overlapping z, count as intersecting.
         */
        public boolean intersects(Bounds other) {
            return minX <= other.maxX && other.minX <= maxX && minZ <= other.maxZ && other.minZ <= maxZ;
        }
    }

    /** One gateway of a capital: its road-start rectangle and the planned ground there. */
    public record GatewayRequirement(Direction direction, Bounds bounds, int groundY) {
        public GatewayRequirement {
            Objects.requireNonNull(direction, "gateway direction");
            Objects.requireNonNull(bounds, "gateway bounds");
        }
    }

    /** One mandatory capital. */
    public record CapitalRegion(
            String stableId,
            BiomeRole biomeRole,
            String biomeId,
            int centerX,
            int centerZ,
            int spawnX,
            int spawnZ,
            int groundY,
            Bounds terrainReservation,
            List<GatewayRequirement> gateways) {
        /**
         * The centre and the spawn must lie inside the terrain reservation, and each direction may
         * appear only once, so a capital has at most four gateways.
         */
        public CapitalRegion {
            Objects.requireNonNull(stableId, "stable id");
            Objects.requireNonNull(biomeRole, "biome role");
            Objects.requireNonNull(biomeId, "biome id");
            Objects.requireNonNull(terrainReservation, "terrain reservation");
            gateways = List.copyOf(gateways);
            if (!terrainReservation.contains(centerX, centerZ) || !terrainReservation.contains(spawnX, spawnZ)) {
                throw new IllegalArgumentException("Capital centre or spawn lies outside its reservation: " + stableId);
            }
            Set<Direction> directions = new HashSet<>();
            for (GatewayRequirement gateway : gateways) {
                if (!directions.add(gateway.direction())) {
                    throw new IllegalArgumentException("Duplicate gateway direction for " + stableId);
                }
            }
        }
    }

    /** The protected footprint of one capital. */
    public record ProtectionZone(String stableId, Footprint footprint) {
        public ProtectionZone {
            Objects.requireNonNull(stableId, "stable id");
            Objects.requireNonNull(footprint, "footprint");
        }

        public boolean contains(int x, int z) {
            return footprint.contains(x, z);
        }
    }

    /** A footprint as row spans sorted by z, with their enclosing bounds. */
    public record Footprint(Bounds bounds, List<RowSpan> rowSpans) {
        /**
         * Rows must be strictly increasing in z, so no z appears twice, which is what lets
         * contains() binary-search; gaps between rows are allowed. The bounds must be exactly
         * tight: x runs from the smallest minX to the largest maxX, and z from the first row to
         * the last.
         */
        public Footprint {
            Objects.requireNonNull(bounds, "footprint bounds");
            rowSpans = List.copyOf(rowSpans);
            if (rowSpans.isEmpty()) {
                throw new IllegalArgumentException("Empty footprint");
            }
            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            for (int i = 0; i < rowSpans.size(); i++) {
                RowSpan span = rowSpans.get(i);
                if (i > 0 && span.z() <= rowSpans.get(i - 1).z()) {
                    throw new IllegalArgumentException("Footprint rows are not strictly ordered by z");
                }
                minX = Math.min(minX, span.minX());
                maxX = Math.max(maxX, span.maxX());
            }
            if (minX != bounds.minX() || maxX != bounds.maxX()
                    || rowSpans.get(0).z() != bounds.minZ()
                    || rowSpans.get(rowSpans.size() - 1).z() != bounds.maxZ()) {
                throw new IllegalArgumentException("Footprint bounds do not enclose its rows exactly");
            }
        }

        /** Builds the footprint of a set of rows. */
        public static Footprint of(List<RowSpan> rowSpans) {
            // Derives the tight bounds the constructor demands. It needs at least one row: on an
            // empty list, get(0) throws before the constructor's own check runs.
            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            for (RowSpan span : rowSpans) {
                minX = Math.min(minX, span.minX());
                maxX = Math.max(maxX, span.maxX());
            }
            return new Footprint(new Bounds(minX, rowSpans.get(0).z(), maxX,
                    rowSpans.get(rowSpans.size() - 1).z()), rowSpans);
        }

        /**
         * The bounds test rejects most points cheaply; otherwise a binary search over the rows by
         * z follows. Example: with rows at z 3, 5 and 8, a query at z 6 finds no row and returns
         * false, since a missing row holds no cells.
         */
        public boolean contains(int x, int z) {
            if (!bounds.contains(x, z)) {
                return false;
            }
            int low = 0;
            int high = rowSpans.size() - 1;
            while (low <= high) {
                int middle = (low + high) >>> 1;
                RowSpan span = rowSpans.get(middle);
                if (span.z() < z) {
                    low = middle + 1;
                } else if (span.z() > z) {
                    high = middle - 1;
                } else {
                    return x >= span.minX() && x <= span.maxX();
                }
            }
            return false;
        }
    }

    /** Columns minX..maxX (inclusive) of one row z. */
    public record RowSpan(int z, int minX, int maxX) {
        /**
         * A single column (minX equal to maxX) is a valid span.
         */
        public RowSpan {
            if (maxX < minX) {
                throw new IllegalArgumentException("Empty row span");
            }
        }
    }
}
