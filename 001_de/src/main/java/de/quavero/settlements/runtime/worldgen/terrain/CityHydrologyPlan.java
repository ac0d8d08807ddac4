/*
 * Defines and validates the persisted water layout of one dry city: rectangles of dry ground, the
 * bridges that cross water between them, and the distances that bound scenic water and keep other
 * structures away. Plans are read and written through nested Mojang codecs, and each decoded or
 * directly built value passes through the compact constructors of the plan, Bridge, Pier and
 * SupportColumn, which reject data outside fixed bounds and sort lists into a canonical order. A
 * built plan then answers horizontal queries: classify maps a block column to a water area,
 * blocksForeignStructure tests another footprint against the city's reach, and structuralGeometry
 * lists occupied footprints.
 */
package de.quavero.settlements.runtime.worldgen.terrain;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.runtime.planner.CardinalDirection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/// Immutable water partition and bridge contract for one dry city.
public record CityHydrologyPlan(
    int schemaVersion,
    String contractId,
    List<TerrainRegion.Rect> dryCityRegions,
    List<Bridge> bridges,
    int scenicWaterRadiusBlocks,
    int maximumScenicWaterSpanBlocks,
    int terrainTransitionBlocks,
    int foreignStructureClearanceBlocks
) {
    /**
     * The constructor accepts only this schema version, so a stored plan with any other number
     * fails to build during decoding.
     */
    public static final int CURRENT_SCHEMA_VERSION = 1;
    /**
     * Either contract id is accepted; the id picks which set of rules the constructor enforces.
     */
    public static final String LEGACY_CONTRACT_ID = "b7_settlements:city_hydrology/legacy_dry_v1";
    public static final String CURRENT_CONTRACT_ID = "b7_settlements:city_hydrology/district_bridges_v1";
    /**
     * Under the current contract the four limit components must equal these values exactly, so the
     * codec ranges only bound input before the constructor narrows it further.
     */
    public static final int REQUIRED_SCENIC_RADIUS_BLOCKS = 112;
    public static final int REQUIRED_MAXIMUM_WATER_SPAN_BLOCKS = 32;
    public static final int REQUIRED_TERRAIN_TRANSITION_BLOCKS = 112;
    public static final int REQUIRED_FOREIGN_STRUCTURE_CLEARANCE_BLOCKS = 100;
    /**
     * Length of the dry road strip on each end of a deck that must lie inside the dry regions; it
     * sizes both approach rectangles.
     */
    public static final int REQUIRED_BRIDGE_ROAD_OVERLAP_BLOCKS = 4;
    /**
     * Rectangles are stored as four flat integer fields; no ordering between min and max is
     * checked here.
     */
    private static final Codec<TerrainRegion.Rect> RECT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.INT.fieldOf("min_x").forGetter(TerrainRegion.Rect::minX),
        Codec.INT.fieldOf("min_z").forGetter(TerrainRegion.Rect::minZ),
        Codec.INT.fieldOf("max_x").forGetter(TerrainRegion.Rect::maxX),
        Codec.INT.fieldOf("max_z").forGetter(TerrainRegion.Rect::maxZ)
    ).apply(instance, TerrainRegion.Rect::new));
    /**
     * The bridges field may be absent and then decodes as an empty list, while every other field
     * is required; the intRange bounds reject out-of-range numbers before the constructor runs.
     */
    public static final Codec<CityHydrologyPlan> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.INT.fieldOf("schema_version").forGetter(CityHydrologyPlan::schemaVersion),
        Codec.STRING.fieldOf("contract_id").forGetter(CityHydrologyPlan::contractId),
        RECT_CODEC.listOf().fieldOf("dry_city_regions").forGetter(CityHydrologyPlan::dryCityRegions),
        Bridge.CODEC.listOf().optionalFieldOf("bridges", List.of()).forGetter(CityHydrologyPlan::bridges),
        Codec.intRange(0, 512).fieldOf("scenic_water_radius_blocks")
            .forGetter(CityHydrologyPlan::scenicWaterRadiusBlocks),
        Codec.intRange(0, 64).fieldOf("maximum_scenic_water_span_blocks")
            .forGetter(CityHydrologyPlan::maximumScenicWaterSpanBlocks),
        Codec.intRange(0, 384).fieldOf("terrain_transition_blocks")
            .forGetter(CityHydrologyPlan::terrainTransitionBlocks),
        Codec.intRange(0, 512).fieldOf("foreign_structure_clearance_blocks")
            .forGetter(CityHydrologyPlan::foreignStructureClearanceBlocks)
    ).apply(instance, CityHydrologyPlan::new));

    /**
     * Validates and normalises every component; a failure throws IllegalArgumentException (or
     * NullPointerException for nulls), which the codec surfaces as a decode error.
     */
    public CityHydrologyPlan {
        if (schemaVersion != CURRENT_SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported city hydrology schema");
        }
        if (!CURRENT_CONTRACT_ID.equals(contractId) && !LEGACY_CONTRACT_ID.equals(contractId)) {
            throw new IllegalArgumentException("unsupported city hydrology contract");
        }
        // Duplicates are removed and the order fixed, so two plans built from the same rectangles
        // in different order compare equal.
        List<TerrainRegion.Rect> canonicalRegions = canonicalRects(dryCityRegions, "dry city regions");
        if (canonicalRegions.isEmpty()) {
            throw new IllegalArgumentException("hydrology plan requires dry city geometry");
        }
        // Sorting by id gives a stable list order for equality and encoding; since classify and
        // the other queries only look for any match, the order never changes their results.
        List<Bridge> canonicalBridges = Objects.requireNonNull(bridges, "city bridges").stream()
            .map(candidate -> Objects.requireNonNull(candidate, "city bridge"))
            .sorted(Comparator.comparing(Bridge::id))
            .toList();
        // The id count after distinct is compared with the list size, so two bridges sharing an id
        // are rejected even if their geometry differs.
        if (canonicalBridges.stream().map(Bridge::id).distinct().count() != canonicalBridges.size()) {
            throw new IllegalArgumentException("duplicate city bridge id");
        }
        if (CURRENT_CONTRACT_ID.equals(contractId)) {
            if (scenicWaterRadiusBlocks != REQUIRED_SCENIC_RADIUS_BLOCKS
                || maximumScenicWaterSpanBlocks != REQUIRED_MAXIMUM_WATER_SPAN_BLOCKS
                || terrainTransitionBlocks != REQUIRED_TERRAIN_TRANSITION_BLOCKS
                || foreignStructureClearanceBlocks != REQUIRED_FOREIGN_STRUCTURE_CLEARANCE_BLOCKS) {
                throw new IllegalArgumentException("current city water/structure limits drifted");
            }
            // Each bridge's four-block approach strips at both deck ends must be fully covered by
            // dry ground, which ties every bridge to land on both banks.
            for (Bridge bridge : canonicalBridges) {
                if (!coveredByUnion(bridge.beforeRoadApproach(), canonicalRegions)
                    || !coveredByUnion(bridge.afterRoadApproach(), canonicalRegions)) {
                    throw new IllegalArgumentException("bridge must join its persisted road on both dry banks");
                }
            }
        } else if (!canonicalBridges.isEmpty() || foreignStructureClearanceBlocks != 0) {
            throw new IllegalArgumentException("legacy hydrology cannot add bridges or exclusions");
        }
        // Replacing the components here makes the stored lists the deduplicated, sorted,
        // unmodifiable ones rather than the caller's lists.
        dryCityRegions = canonicalRegions;
        bridges = canonicalBridges;
    }

    /// Builds a plan under the current district-bridge contract.
    public static CityHydrologyPlan current(
        List<TerrainRegion.Rect> dryRegions,
        List<Bridge> bridges
    ) {
        // Fills the limits with the required constants, so the only checks that can fail are on
        // the regions and bridges themselves.
        return new CityHydrologyPlan(
            CURRENT_SCHEMA_VERSION,
            CURRENT_CONTRACT_ID,
            dryRegions,
            bridges,
            REQUIRED_SCENIC_RADIUS_BLOCKS,
            REQUIRED_MAXIMUM_WATER_SPAN_BLOCKS,
            REQUIRED_TERRAIN_TRANSITION_BLOCKS,
            REQUIRED_FOREIGN_STRUCTURE_CLEARANCE_BLOCKS
        );
    }

    /// Builds a plan under the legacy dry-city contract, without bridges, scenic water or structure clearance.
    public static CityHydrologyPlan legacy(List<TerrainRegion.Rect> dryRegions) {
        // Passes zero for all four limits, so classify never reports scenic water and
        // blocksForeignStructure always returns false for the result.
        return new CityHydrologyPlan(
            CURRENT_SCHEMA_VERSION,
            LEGACY_CONTRACT_ID,
            dryRegions,
            List.of(),
            0,
            0,
            0,
            0
        );
    }

    /// Classifies a horizontal block after precedence: bridge, dry city, scenic water, outside city.
    /// This is purely horizontal.
    public WaterArea classify(int x, int z) {
        // The bridge channel wins even where a channel overlaps a dry region, so water under a
        // bridge is never reported as dry city.
        for (Bridge bridge : bridges) {
            if (bridge.channelBounds().contains(x, z)) {
                return WaterArea.BRIDGE_CHANNEL;
            }
        }
        for (TerrainRegion.Rect dry : dryCityRegions) {
            if (dry.contains(x, z)) {
                return WaterArea.DRY_CITY;
            }
        }
        // With a zero radius no column can be scenic water, and anything that is neither channel
        // nor dry falls straight to OUTSIDE.
        if (scenicWaterRadiusBlocks > 0) {
            // Comparing squared distances avoids a square root; the long keeps the product exact,
            // for example 112 squared gives 12544.
            long radiusSquared = (long) scenicWaterRadiusBlocks * scenicWaterRadiusBlocks;
            for (TerrainRegion.Rect dry : dryCityRegions) {
                if (dry.squaredDistance(x, z) <= radiusSquared) {
                    return WaterArea.SCENIC_WATER;
                }
            }
            // Scenic water also surrounds bridge footprints, so open water near a bridge that sits
            // beyond the dry regions' radius still counts.
            for (Bridge bridge : bridges) {
                if (bridge.structuralBounds().squaredDistance(x, z) <= radiusSquared) {
                    return WaterArea.SCENIC_WATER;
                }
            }
        }
        return WaterArea.OUTSIDE;
    }

    /// Returns whether a new structure's bounds would enter this city's protected influence.
    public boolean blocksForeignStructure(TerrainRegion.Rect foreignBounds) {
        // A null footprint is rejected even when clearance is zero.
        Objects.requireNonNull(foreignBounds, "foreign structure bounds");
        if (foreignStructureClearanceBlocks == 0) {
            return false;
        }
        // The reach adds the terrain transition to the clearance; with the current constants 112
        // plus 100 gives 212 blocks, squared to 44944, and addExact throws instead of wrapping if
        // the sum overflowed an int.
        int reach = Math.addExact(terrainTransitionBlocks, foreignStructureClearanceBlocks);
        long reachSquared = (long) reach * reach;
        for (TerrainRegion.Rect dryRegion : dryCityRegions) {
            // Uses the rectangle-to-rectangle gap, so any overlap or gap up to the reach blocks
            // the structure; with dry region (0,0)-(9,9) and a footprint starting at x 222, dx is
            // 213 and the structure is allowed.
            if (squaredDistance(dryRegion, foreignBounds) <= reachSquared) {
                return true;
            }
        }
        for (Bridge bridge : bridges) {
            if (squaredDistance(bridge.structuralBounds(), foreignBounds) <= reachSquared) {
                return true;
            }
        }
        return false;
    }

    /// Returns the dry city regions followed by every bridge's structural bounds.
    public List<TerrainRegion.Rect> structuralGeometry() {
        // Sized for all entries up front; the result is an unmodifiable copy, so callers cannot
        // change the plan through it.
        List<TerrainRegion.Rect> geometry = new ArrayList<>(dryCityRegions.size() + bridges.size());
        geometry.addAll(dryCityRegions);
        bridges.stream().map(Bridge::structuralBounds).forEach(geometry::add);
        return List.copyOf(geometry);
    }

    /**
     * Computes the squared gap between two rectangles with inclusive corners: each axis
     * contributes the distance between the nearer edges, or zero when the ranges overlap. For
     * (0,0)-(9,9) and (15,0)-(20,5), dx is 15 minus 9 = 6 and dz is 0, giving 36; edge-adjacent
     * rectangles give 1, and overlapping ones give 0.
     */
    static long squaredDistance(TerrainRegion.Rect first, TerrainRegion.Rect second) {
        long dx = first.maxX() < second.minX()
            ? (long) second.minX() - first.maxX()
            : second.maxX() < first.minX()
                ? (long) first.minX() - second.maxX()
                : 0L;
        long dz = first.maxZ() < second.minZ()
            ? (long) second.minZ() - first.maxZ()
            : second.maxZ() < first.minZ()
                ? (long) first.minZ() - second.maxZ()
                : 0L;
        // Per-axis gaps are longs, so the squares and their sum do not overflow for int
        // coordinates.
        return dx * dx + dz * dz;
    }

    private static List<TerrainRegion.Rect> canonicalRects(
        List<TerrainRegion.Rect> regions,
        String label
    ) {
        // A null list or a null element both fail with the given label; distinct relies on Rect
        // equality, and the sort keys are minX, minZ, maxX, then maxZ.
        return Objects.requireNonNull(regions, label).stream()
            .map(rect -> Objects.requireNonNull(rect, label))
            .distinct()
            .sorted(Comparator.comparingInt(TerrainRegion.Rect::minX)
                .thenComparingInt(TerrainRegion.Rect::minZ)
                .thenComparingInt(TerrainRegion.Rect::maxX)
                .thenComparingInt(TerrainRegion.Rect::maxZ))
            .toList();
    }

    /**
     * Inclusive containment: equal rectangles contain each other, and this is what enforces the
     * nesting of structural, deck, channel and free-lane bounds.
     */
    private static boolean contains(TerrainRegion.Rect outer, TerrainRegion.Rect inner) {
        return outer.minX() <= inner.minX()
            && outer.minZ() <= inner.minZ()
            && outer.maxX() >= inner.maxX()
            && outer.maxZ() >= inner.maxZ();
    }

    /// Treats adjacent/shared-edge district polygons as one continuous dry surface.
    private static boolean coveredByUnion(
        TerrainRegion.Rect rect,
        List<TerrainRegion.Rect> regions
    ) {
        // Checks every column of the rectangle one by one against all regions, so a strip split
        // across several touching regions still passes; the cost grows with the strip's area times
        // the region count, and the first uncovered column returns false.
        for (int x = rect.minX(); x <= rect.maxX(); x++) {
            for (int z = rect.minZ(); z <= rect.maxZ(); z++) {
                boolean covered = false;
                for (TerrainRegion.Rect region : regions) {
                    if (region.contains(x, z)) {
                        covered = true;
                        break;
                    }
                }
                if (!covered) {
                    return false;
                }
            }
        }
        return true;
    }

    private static String resourceId(String value, String label) {
        // Trims and lower-cases before matching, so a padded or upper-case id is accepted and
        // stored in canonical form; null is treated as blank and rejected by the pattern.
        String id = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        // The pattern requires a namespace and a path separated by one colon; the path may contain
        // slashes and dots, the namespace may not contain slashes.
        if (!id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException(label + " needs a canonical registry id");
        }
        return id;
    }

    /**
     * Reads enum names case-insensitively and with surrounding whitespace ignored, and writes them
     * lower-case, so "east " decodes to EAST and encodes back as "east".
     */
    private static <E extends Enum<E>> Codec<E> enumCodec(Class<E> type) {
        return Codec.STRING.comapFlatMap(
            name -> {
                try {
                    return DataResult.success(Enum.valueOf(type, name.trim().toUpperCase(Locale.ROOT)));
                } catch (RuntimeException exception) {
                    return DataResult.error(() -> "unknown " + type.getSimpleName() + " " + name);
                }
            },
            value -> value.name().toLowerCase(Locale.ROOT)
        );
    }

    /**
     * Results of classify; the declaration order here is not the order in which classify tests the
     * areas.
     */
    public enum WaterArea {
        DRY_CITY,
        BRIDGE_CHANNEL,
        SCENIC_WATER,
        OUTSIDE
    }

    public enum BridgeStyle {
        INTACT_WEATHERED,
        AGED_CRACKED,
        LIGHTLY_DAMAGED_PASSABLE
    }

    /// One road-to-road span over water.
    public record Bridge(
        String id,
        String connectorId,
        BridgeStyle style,
        CardinalDirection axis,
        TerrainRegion.Rect structuralBounds,
        TerrainRegion.Rect deckBounds,
        TerrainRegion.Rect channelBounds,
        TerrainRegion.Rect freeLaneBounds,
        int deckFirstAirY,
        int waterSpanBlocks,
        int bankHeightDifference,
        int roadWidthBlocks,
        int sidewalkWidthBlocks,
        List<Pier> piers,
        String asphaltBlockId,
        String sidewalkBlockId,
        String railingBlockId,
        List<String> structuralBlockIds,
        String visualReference
    ) {
        /**
         * Same four-field layout as the plan's rectangle codec, kept inside the bridge so its
         * nested codecs can use it.
         */
        private static final Codec<TerrainRegion.Rect> BRIDGE_RECT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("min_x").forGetter(TerrainRegion.Rect::minX),
            Codec.INT.fieldOf("min_z").forGetter(TerrainRegion.Rect::minZ),
            Codec.INT.fieldOf("max_x").forGetter(TerrainRegion.Rect::maxX),
            Codec.INT.fieldOf("max_z").forGetter(TerrainRegion.Rect::maxZ)
        ).apply(instance, TerrainRegion.Rect::new));
        private static final Codec<BridgeStyle> STYLE_CODEC = bridgeEnumCodec(BridgeStyle.class);
        private static final Codec<CardinalDirection> DIRECTION_CODEC = bridgeEnumCodec(CardinalDirection.class);
        /**
         * The JSON nests all shape data under "geometry" and all block choices under "materials";
         * decoding flattens both into one Bridge, and encoding splits it back through
         * Geometry.from and Materials.from.
         */
        public static final Codec<Bridge> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("id").forGetter(Bridge::id),
            Codec.STRING.fieldOf("connector_id").forGetter(Bridge::connectorId),
            Geometry.CODEC.fieldOf("geometry").forGetter(Geometry::from),
            Materials.CODEC.fieldOf("materials").forGetter(Materials::from)
        ).apply(instance, (id, connector, geometry, materials) -> new Bridge(
            id,
            connector,
            geometry.style(),
            geometry.axis(),
            geometry.structuralBounds(),
            geometry.deckBounds(),
            geometry.channelBounds(),
            geometry.freeLaneBounds(),
            geometry.deckFirstAirY(),
            geometry.waterSpanBlocks(),
            geometry.bankHeightDifference(),
            geometry.roadWidthBlocks(),
            geometry.sidewalkWidthBlocks(),
            geometry.piers(),
            materials.asphaltBlockId(),
            materials.sidewalkBlockId(),
            materials.railingBlockId(),
            materials.structuralBlockIds(),
            materials.visualReference()
        )));

        /**
         * Validates a bridge on its own; whether its approaches land on dry ground is checked
         * later by the enclosing plan under the current contract.
         */
        public Bridge {
            if (id == null || id.isBlank() || connectorId == null || connectorId.isBlank()) {
                throw new IllegalArgumentException("bridge identity is required");
            }
            Objects.requireNonNull(style, "bridge style");
            Objects.requireNonNull(axis, "bridge axis");
            Objects.requireNonNull(structuralBounds, "bridge structural bounds");
            Objects.requireNonNull(deckBounds, "bridge deck bounds");
            Objects.requireNonNull(channelBounds, "bridge channel bounds");
            Objects.requireNonNull(freeLaneBounds, "bridge free lane");
            // Requires structural bounds to contain the deck, and the deck to contain both the
            // channel and the free lane, and keeps the numeric fields within the same ranges as
            // the geometry codec, so a directly built bridge gets the same limits as a decoded
            // one.
            if (!contains(structuralBounds, deckBounds)
                || !contains(deckBounds, channelBounds)
                || !contains(deckBounds, freeLaneBounds)
                || waterSpanBlocks < 4 || waterSpanBlocks > REQUIRED_MAXIMUM_WATER_SPAN_BLOCKS
                || bankHeightDifference < 0 || bankHeightDifference > 2
                || roadWidthBlocks < 4 || roadWidthBlocks > 16
                || sidewalkWidthBlocks < 1 || sidewalkWidthBlocks > 6) {
                throw new IllegalArgumentException("bridge geometry violates its production bounds");
            }
            // Piers are sorted by their position along the axis, and a null list or element is
            // rejected.
            piers = Objects.requireNonNull(piers, "bridge piers").stream()
                .map(candidate -> Objects.requireNonNull(candidate, "bridge pier"))
                .sorted(Comparator.comparingInt(Pier::axisCoordinate))
                .toList();
            // Spans of 12 blocks or more must have at least one pier; shorter spans may have none.
            if (waterSpanBlocks >= 12 && piers.isEmpty()) {
                throw new IllegalArgumentException("long bridge requires load-bearing piers");
            }
            if (piers.stream().map(Pier::axisCoordinate).distinct().count() != piers.size()) {
                throw new IllegalArgumentException("duplicate bridge pier coordinate");
            }
            // East or west means the bridge runs along x, so the axis coordinate is an x value and
            // the two sides are z values; north or south swaps them.
            boolean xAxis = axis == CardinalDirection.EAST || axis == CardinalDirection.WEST;
            for (Pier pier : piers) {
                int start = xAxis ? channelBounds.minX() : channelBounds.minZ();
                int end = xAxis ? channelBounds.maxX() : channelBounds.maxZ();
                // The pier position must lie within the channel's inclusive extent along the
                // bridge axis.
                if (pier.axisCoordinate() < start || pier.axisCoordinate() > end) {
                    throw new IllegalArgumentException("bridge pier lies outside its water span");
                }
                // The supports must sit one block in from each channel edge across the axis; for
                // an x-axis channel spanning z 50 to 61 the required sides are z 51 and z 60.
                int lowSide = (xAxis ? channelBounds.minZ() : channelBounds.minX()) + 1;
                int highSide = (xAxis ? channelBounds.maxZ() : channelBounds.maxX()) - 1;
                Set<Integer> supportSides = new HashSet<>();
                for (SupportColumn support : pier.supports()) {
                    supportSides.add(xAxis ? support.z() : support.x());
                    // Each support must lie inside the structural bounds, sit exactly at the
                    // pier's axis position, and top out three blocks below the deck's first air
                    // level, so with deckFirstAirY 70 the top must be 67.
                    if (!structuralBounds.contains(support.x(), support.z())
                        || support.topY() != deckFirstAirY - 3
                        || (xAxis && support.x() != pier.axisCoordinate())
                        || (!xAxis && support.z() != pier.axisCoordinate())) {
                        throw new IllegalArgumentException("bridge pier is not anchored below both edge girders");
                    }
                }
                // Since Pier guarantees two distinct supports, this set match means one column
                // stands on each side rather than both on the same side.
                if (!supportSides.equals(Set.of(lowSide, highSide))) {
                    throw new IllegalArgumentException("bridge pier does not support both opposite edge girders");
                }
            }
            // Block ids are normalised by resourceId, so the stored values are trimmed and
            // lower-case.
            asphaltBlockId = resourceId(asphaltBlockId, "bridge asphalt");
            sidewalkBlockId = resourceId(sidewalkBlockId, "bridge sidewalk");
            railingBlockId = resourceId(railingBlockId, "bridge railing");
            // Structural ids are normalised and then deduplicated, so ids that differ only in case
            // or spacing collapse into one entry.
            structuralBlockIds = Objects.requireNonNull(structuralBlockIds, "bridge structural blocks").stream()
                .map(blockId -> resourceId(blockId, "bridge structural block"))
                .distinct()
                .toList();
            if (structuralBlockIds.isEmpty()) {
                throw new IllegalArgumentException("bridge requires structural materials");
            }
            // Only this exact reference value is accepted; it is compared without trimming or case
            // folding.
            if (!"exec-b7e53602-ac7a-40d7-b339-d3a99bf6b33c".equals(visualReference)) {
                throw new IllegalArgumentException("bridge visual reference drifted");
            }
        }

        /**
         * Same axis test the constructor uses to place piers.
         */
        public boolean runsAlongX() {
            return axis == CardinalDirection.EAST || axis == CardinalDirection.WEST;
        }

        /// Dry road strip just before the deck's low end along the bridge axis.
        public TerrainRegion.Rect beforeRoadApproach() {
            // For an x-axis deck from x 100 to 140 and z 50 to 61, the strip is x 96 to 99 over
            // the deck's full z range; otherwise it is the four rows just below the deck's minimum
            // z.
            return runsAlongX()
                ? new TerrainRegion.Rect(
                    deckBounds.minX() - REQUIRED_BRIDGE_ROAD_OVERLAP_BLOCKS,
                    deckBounds.minZ(),
                    deckBounds.minX() - 1,
                    deckBounds.maxZ())
                : new TerrainRegion.Rect(
                    deckBounds.minX(),
                    deckBounds.minZ() - REQUIRED_BRIDGE_ROAD_OVERLAP_BLOCKS,
                    deckBounds.maxX(),
                    deckBounds.minZ() - 1);
        }

        /**
         * Mirrors beforeRoadApproach at the deck's high end; for the same x-axis deck the strip is
         * x 141 to 144 over z 50 to 61.
         */
        public TerrainRegion.Rect afterRoadApproach() {
            return runsAlongX()
                ? new TerrainRegion.Rect(
                    deckBounds.maxX() + 1,
                    deckBounds.minZ(),
                    deckBounds.maxX() + REQUIRED_BRIDGE_ROAD_OVERLAP_BLOCKS,
                    deckBounds.maxZ())
                : new TerrainRegion.Rect(
                    deckBounds.minX(),
                    deckBounds.maxZ() + 1,
                    deckBounds.maxX(),
                    deckBounds.maxZ() + REQUIRED_BRIDGE_ROAD_OVERLAP_BLOCKS);
        }

        /**
         * Same parsing rules as the plan's enum codec: trimmed, case-insensitive names decode,
         * lower-case names encode, and unknown names yield a DataResult error.
         */
        private static <E extends Enum<E>> Codec<E> bridgeEnumCodec(Class<E> type) {
            return Codec.STRING.comapFlatMap(
                name -> {
                    try {
                        return DataResult.success(Enum.valueOf(type, name.trim().toUpperCase(Locale.ROOT)));
                    } catch (RuntimeException exception) {
                        return DataResult.error(() -> "unknown " + type.getSimpleName() + " " + name);
                    }
                },
                value -> value.name().toLowerCase(Locale.ROOT)
            );
        }

        /**
         * Holds the bridge's shape fields as the "geometry" object; it exists only for the codec,
         * and its own constructor checks nothing beyond what the codec ranges enforce.
         */
        private record Geometry(
            BridgeStyle style,
            CardinalDirection axis,
            TerrainRegion.Rect structuralBounds,
            TerrainRegion.Rect deckBounds,
            TerrainRegion.Rect channelBounds,
            TerrainRegion.Rect freeLaneBounds,
            int deckFirstAirY,
            int waterSpanBlocks,
            int bankHeightDifference,
            int roadWidthBlocks,
            int sidewalkWidthBlocks,
            List<Pier> piers
        ) {
            private static final Codec<Geometry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                STYLE_CODEC.fieldOf("style").forGetter(Geometry::style),
                DIRECTION_CODEC.fieldOf("axis").forGetter(Geometry::axis),
                BRIDGE_RECT_CODEC.fieldOf("structural_bounds").forGetter(Geometry::structuralBounds),
                BRIDGE_RECT_CODEC.fieldOf("deck_bounds").forGetter(Geometry::deckBounds),
                BRIDGE_RECT_CODEC.fieldOf("channel_bounds").forGetter(Geometry::channelBounds),
                BRIDGE_RECT_CODEC.fieldOf("free_lane_bounds").forGetter(Geometry::freeLaneBounds),
                Codec.intRange(-2048, 2047).fieldOf("deck_first_air_y").forGetter(Geometry::deckFirstAirY),
                Codec.intRange(4, 32).fieldOf("water_span_blocks").forGetter(Geometry::waterSpanBlocks),
                Codec.intRange(0, 2).fieldOf("bank_height_difference").forGetter(Geometry::bankHeightDifference),
                Codec.intRange(4, 16).fieldOf("road_width_blocks").forGetter(Geometry::roadWidthBlocks),
                Codec.intRange(1, 6).fieldOf("sidewalk_width_blocks").forGetter(Geometry::sidewalkWidthBlocks),
                Pier.CODEC.listOf().fieldOf("piers").forGetter(Geometry::piers)
            ).apply(instance, Geometry::new));

            /**
             * Used as the encoding getter, copying the shape components out of a bridge in codec
             * order.
             */
            private static Geometry from(Bridge bridge) {
                return new Geometry(bridge.style, bridge.axis, bridge.structuralBounds,
                    bridge.deckBounds, bridge.channelBounds, bridge.freeLaneBounds,
                    bridge.deckFirstAirY, bridge.waterSpanBlocks, bridge.bankHeightDifference,
                    bridge.roadWidthBlocks, bridge.sidewalkWidthBlocks, bridge.piers);
            }
        }

        /**
         * Holds the bridge's block choices as the "materials" object; ids are stored as read here
         * and normalised only when the Bridge is built.
         */
        private record Materials(
            String asphaltBlockId,
            String sidewalkBlockId,
            String railingBlockId,
            List<String> structuralBlockIds,
            String visualReference
        ) {
            private static final Codec<Materials> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("asphalt_block").forGetter(Materials::asphaltBlockId),
                Codec.STRING.fieldOf("sidewalk_block").forGetter(Materials::sidewalkBlockId),
                Codec.STRING.fieldOf("railing_block").forGetter(Materials::railingBlockId),
                Codec.STRING.listOf().fieldOf("structural_blocks").forGetter(Materials::structuralBlockIds),
                Codec.STRING.fieldOf("visual_reference").forGetter(Materials::visualReference)
            ).apply(instance, Materials::new));

            /**
             * Used as the encoding getter, so encoded materials carry the already normalised ids.
             */
            private static Materials from(Bridge bridge) {
                return new Materials(bridge.asphaltBlockId, bridge.sidewalkBlockId,
                    bridge.railingBlockId, bridge.structuralBlockIds, bridge.visualReference);
            }
        }
    }

    /// Two distinct support columns under the opposite edge girders at one position along the bridge axis.
    public record Pier(int axisCoordinate, List<SupportColumn> supports) {
        /**
         * Decodes a pier as its axis position plus a list of support columns, each checked by its
         * own constructor.
         */
        public static final Codec<Pier> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("axis_coordinate").forGetter(Pier::axisCoordinate),
            SupportColumn.CODEC.listOf().fieldOf("supports").forGetter(Pier::supports)
        ).apply(instance, Pier::new));

        public Pier {
            // The list is copied, so later changes to the caller's list do not reach the pier, and
            // List.copyOf rejects null supports.
            supports = List.copyOf(Objects.requireNonNull(supports, "pier supports"));
            // Exactly two supports are required: one per edge girder, which Bridge later checks by
            // position.
            if (supports.size() != 2) {
                throw new IllegalArgumentException("bridge pier requires both edge supports");
            }
            if (supports.get(0).equals(supports.get(1))) {
                throw new IllegalArgumentException("bridge pier supports must be distinct");
            }
        }
    }

    /**
     * One vertical column of support blocks from bedY up to topY inclusive at a single x and z.
     */
    public record SupportColumn(int x, int z, int bedY, int topY) {
        public static final Codec<SupportColumn> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("x").forGetter(SupportColumn::x),
            Codec.INT.fieldOf("z").forGetter(SupportColumn::z),
            Codec.intRange(-2048, 2047).fieldOf("bed_y").forGetter(SupportColumn::bedY),
            Codec.intRange(-2048, 2047).fieldOf("top_y").forGetter(SupportColumn::topY)
        ).apply(instance, SupportColumn::new));

        public SupportColumn {
            // The bed may not lie above the top, and the inclusive height may not exceed 32
            // blocks; a column from y 40 to 67 is 28 tall and passes, and a one-block column with
            // equal bed and top is allowed.
            if (bedY > topY || topY - bedY + 1 > REQUIRED_MAXIMUM_WATER_SPAN_BLOCKS) {
                throw new IllegalArgumentException("bridge support exceeds 32-block pier depth");
            }
        }
    }
}
