/*
 * Checks a typed target source against the live Overworld and the Lost Cities asset registries,
 * then builds per-tile metadata. That metadata later writes native building fields into chunk
 * characteristics and verifies the BuildingInfo instances built from them. prepare groups native
 * decisions by placement id. preparePlacement resolves and caches the registry Building and
 * MultiBuilding assets, checks every tile against its multibuilding source grid, and projects that
 * grid through the tile rotation into a shared WorldMulti. The resulting Prepared maps each
 * decision instance to its metadata, and apply, certifyBuildingInfo and requirePart all reach a
 * tile only through that map, failing once close has run. Every failed check throws
 * IllegalStateException through require.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.terrace.execution.TerracedNativeTilePlan;
import com.ixnovik.cities.city.terrace.execution.persistence.AtomicTerracedRuntimeBindingV7Store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import mcjty.lostcities.api.ILostCityMultiBuilding;
import mcjty.lostcities.api.LostChunkCharacteristics;
import mcjty.lostcities.api.MultiPos;
import mcjty.lostcities.worldgen.lost.BuildingInfo;
import mcjty.lostcities.worldgen.lost.cityassets.AssetRegistries;
import mcjty.lostcities.worldgen.lost.cityassets.Building;
import mcjty.lostcities.worldgen.lost.cityassets.CityStyle;
import mcjty.lostcities.worldgen.lost.cityassets.IBuildingPart;
import mcjty.lostcities.worldgen.lost.cityassets.MultiBuilding;
import mcjty.lostcities.worldgen.street.PlannedRoadType;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Bridge from one prepared native source inventory to the Lost Cities chunk-characteristics API.
 * Preparation resolves registry references, fits each rotated multibuilding source grid to its
 * placement footprint, and creates immutable per-tile adapters. Runtime application only mutates
 * the {@link LostChunkCharacteristics} entry for the target it is given.
 */
final class DtcTerracedNativeCharacteristics {
    private DtcTerracedNativeCharacteristics() { }

    /**
     * Produces the Prepared inventory, or throws: NullPointerException for null arguments,
     * IllegalStateException for any mismatch, and ArithmeticException if a count or height
     * overflows.
     */
    static Prepared prepare(ServerLevel level, DtcTerracedTargetDecisionSource source) {
        Objects.requireNonNull(level, "actual native Overworld");
        Objects.requireNonNull(source, "exact typed target source");
        MinecraftServer server = level.m_7654_();
        require(server.m_18695_(), "Native characteristics preparation requires the server thread");
        AtomicTerracedRuntimeBindingV7Store.Binding binary = source.durableBinding();
        // The level must be the exact instance returned by m_129783_ and carry the Level.f_46428_
        // key. Its dimension id, seed, minimum Y and minimum Y plus m_141928_ must equal the
        // durable binding's dimension id, seed, minimumY and maximumYExclusive, and addExact makes
        // an overflowing sum fail instead of wrapping.
        require(level == server.m_129783_()
                && Level.f_46428_.equals(level.m_46472_())
                && level.m_46472_().m_135782_().toString().equals(binary.dimensionId())
                && level.m_7328_() == binary.worldSeed()
                && level.m_141937_() == binary.minimumY()
                && Math.addExact(level.m_141937_(), level.m_141928_()) == binary.maximumYExclusive(),
                "Native characteristics source differs from the actual Overworld");

        // The style must be an exact CityStyle, not a subclass, whose id and name both equal the
        // parsed id, so a registry entry registered under another name is rejected.
        ResourceLocation styleId = dtcId(source.cityStyleId(), "native CityStyle");
        CityStyle style = AssetRegistries.CITYSTYLES.getOrThrow(level, styleId.toString());
        require(style.getClass() == CityStyle.class
                && styleId.equals(style.getId())
                && styleId.toString().equals(style.getName()),
                "Typed native CityStyle differs from the actual Lost Cities registry asset");

        // A TreeMap keyed by placement id makes preparation walk the groups in sorted order, so
        // the same source always fails on the same placement first.
        Map<String, List<DtcTerracedTargetDecisionSource.NativeDecision>> groups = new TreeMap<>();
        int nativeCount = 0;
        for (var entry : source.decisions().entrySet()) {
            // Decisions that are not NativeDecision are skipped. A native one must be keyed by its
            // own position and be the very instance decisionAt returns for that chunk, so the map
            // and the lookup cannot disagree.
            if (entry.getValue() instanceof DtcTerracedTargetDecisionSource.NativeDecision native0) {
                require(entry.getKey().equals(native0.position())
                        && source.decisionAt(entry.getKey().x(), entry.getKey().z()).orElseThrow() == native0,
                        "Typed native decision index changed during cold preparation");
                groups.computeIfAbsent(native0.placementId(), ignored -> new ArrayList<>()).add(native0);
                nativeCount = Math.addExact(nativeCount, 1);
            }
        }
        // A source with no native tiles is rejected rather than yielding an empty inventory.
        require(nativeCount > 0, "Typed target source contains no native building tiles");

        // These caches are shared by all placements, so each registry id is fetched and checked
        // once and every tile naming it holds the same asset instance; the reference comparisons
        // in requireInfoFields depend on that.
        Map<ResourceLocation, Building> officialBuildings = new HashMap<>();
        Map<ResourceLocation, MultiBuilding> officialMultis = new HashMap<>();
        IdentityHashMap<DtcTerracedTargetDecisionSource.NativeDecision, NativeMetadata> metadata =
                new IdentityHashMap<>();
        for (var group : groups.entrySet()) {
            preparePlacement(level, group.getKey(), group.getValue(), styleId, style,
                    officialBuildings, officialMultis, metadata);
        }
        // Metadata is keyed by decision identity and preparePlacement refuses a second put, so
        // equality with nativeCount means every counted decision received exactly one entry.
        require(metadata.size() == nativeCount,
                "Prepared native characteristics omit or duplicate typed native decisions");
        return new Prepared(source, metadata);
    }

    /**
     * Checks that one placement's tiles are exactly its multibuilding's source grid, with one tile
     * per cell, and records metadata for each. For example, a 2×3 multibuilding needs six tiles.
     */
    private static void preparePlacement(
            ServerLevel level,
            String placementId,
            List<DtcTerracedTargetDecisionSource.NativeDecision> tiles,
            ResourceLocation styleId,
            CityStyle style,
            Map<ResourceLocation, Building> officialBuildings,
            Map<ResourceLocation, MultiBuilding> officialMultis,
            IdentityHashMap<DtcTerracedTargetDecisionSource.NativeDecision, NativeMetadata> metadata) {
        require(!tiles.isEmpty(), "Native placement contains no tiles");
        var first = tiles.get(0);
        int sourceWidth = first.sourceWidthTiles();
        int sourceDepth = first.sourceDepthTiles();
        require(sourceWidth > 0 && sourceDepth > 0,
                "Native placement has an empty source grid: " + placementId);
        int expected = Math.multiplyExact(sourceWidth, sourceDepth);
        require(tiles.size() == expected,
                "Native placement does not contain its complete source grid: " + placementId);
        ResourceLocation multiId = dtcId(first.multibuildingId(), "native multibuilding");
        // The multibuilding cache is consulted first, so a registry lookup and identity check
        // happen only for a multibuilding id not yet seen in this preparation.
        MultiBuilding source = officialMultis.get(multiId);
        if (source == null) {
            source = AssetRegistries.MULTI_BUILDINGS.getOrThrow(level, multiId.toString());
            require(source.getClass() == MultiBuilding.class
                    && multiId.equals(source.getId())
                    && multiId.toString().equals(source.getName()),
                    "Typed native multibuilding differs from the actual Lost Cities registry asset");
            officialMultis.put(multiId, source);
        }
        require(source.getDimX() == sourceWidth && source.getDimZ() == sourceDepth,
                "Native multibuilding dimensions differ from the typed source: " + multiId);

        TerracedNativeTilePlan.Rotation rotation = first.rotation();
        var footprint = first.worldFootprint();
        // Only quarter turns swap the axes: a 2-wide, 3-deep source under ROTATE_90 needs a
        // 3-wide, 2-deep world footprint, while other rotations keep it 2×3.
        int worldWidth = swapsAxes(rotation) ? sourceDepth : sourceWidth;
        int worldDepth = swapsAxes(rotation) ? sourceWidth : sourceDepth;
        require(footprint.widthChunks() == worldWidth && footprint.depthChunks() == worldDepth,
                "Native world footprint differs from its rotated source grid: " + placementId);

        // Source cells are stored x-major at x * sourceDepth + z, so cell (1,2) of a 2×3 grid
        // lands at 1*3+2 = 5. A null slot means the cell is unseen, which lets the duplicate check
        // below spot a repeated cell.
        String[] sourceByTile = new String[expected];
        IdentityHashMap<DtcTerracedTargetDecisionSource.NativeDecision, Building> officialByTile =
                new IdentityHashMap<>();
        for (var tile : tiles) {
            // Every tile must agree with the first tile on placement, owner, building and
            // multibuilding ids, grid size, rotation and footprint, so values read from the first
            // tile hold for the whole group.
            require(placementId.equals(tile.placementId())
                    && first.ownerId().equals(tile.ownerId())
                    && first.buildingId().equals(tile.buildingId())
                    && first.multibuildingId().equals(tile.multibuildingId())
                    && tile.sourceWidthTiles() == sourceWidth
                    && tile.sourceDepthTiles() == sourceDepth
                    && tile.rotation() == rotation
                    && sameFootprint(footprint, tile.worldFootprint()),
                    "Native placement mixes unrelated typed source identities: " + placementId);
            int sourceX = tile.sourceTileX();
            int sourceZ = tile.sourceTileZ();
            require(sourceX >= 0 && sourceX < sourceWidth && sourceZ >= 0 && sourceZ < sourceDepth,
                    "Native source tile is outside its multibuilding: " + placementId);
            int sourceIndex = Math.addExact(Math.multiplyExact(sourceX, sourceDepth), sourceZ);
            // The registry multibuilding must name a building at this cell, and it must equal the
            // tile's declared nativeBuildingId.
            String building = Objects.requireNonNull(source.getBuilding(sourceX, sourceZ),
                    "native multibuilding tile");
            require(sourceByTile[sourceIndex] == null
                    && building.equals(tile.nativeBuildingId()),
                    "Native multibuilding source tile is duplicated or differs: " + placementId);
            sourceByTile[sourceIndex] = building;

            ResourceLocation buildingId = dtcId(building, "native building");
            Building official = officialBuildings.get(buildingId);
            if (official == null) {
                official = AssetRegistries.BUILDINGS.getOrThrow(level, buildingId.toString());
                // Float.compare treats -0.0f as different from 0.0f, so only an exact positive
                // zero passes the lonely check.
                require(official.getClass() == Building.class
                        && buildingId.equals(official.getId())
                        && buildingId.toString().equals(official.getName())
                        && Float.compare(official.getPrefersLonely(), 0.0f) == 0,
                        "Typed native building differs from the actual non-lonely registry asset");
                // getOverrideFloors must be Boolean.TRUE (null fails), and both cellar bounds must
                // be zero.
                require(Boolean.TRUE.equals(official.getOverrideFloors())
                        && official.getMinCellars() == 0 && official.getMaxCellars() == 0,
                        "Native authored building requires exact floors and zero procedural cellars");
                officialBuildings.put(buildingId, official);
            }
            officialByTile.put(tile, official);
        }
        // Confirms every source cell was filled before the grid is rotated.
        for (String tile : sourceByTile) {
            require(tile != null, "Native placement omits a multibuilding source tile: " + placementId);
        }

        // A single WorldMulti is built per placement and shared by all its tiles, so their
        // metadata points to one rotated instance.
        String[] worldByTile = projectSourceTiles(rotation, sourceWidth, sourceDepth, sourceByTile);
        WorldMulti worldMulti = new WorldMulti(source, multiId, worldWidth, worldDepth, worldByTile);
        for (var tile : tiles) {
            // This second pass runs after the world grid exists. Each tile's rotated source cell
            // must equal its declared world tile. Its chunk must be the footprint minimum plus
            // that offset, so minimum chunk (10,-4) with world tile (2,1) gives chunk (12,-3). The
            // world grid must also hold the tile's building there.
            var point = rotation.project(tile.sourceTileX(), tile.sourceTileZ(), sourceWidth, sourceDepth);
            require(point.x() == tile.worldTileX() && point.z() == tile.worldTileZ()
                    && tile.position().x() == Math.addExact(footprint.minimumChunkX(), tile.worldTileX())
                    && tile.position().z() == Math.addExact(footprint.minimumChunkZ(), tile.worldTileZ())
                    && tile.nativeBuildingId().equals(
                            worldMulti.getBuilding(tile.worldTileX(), tile.worldTileZ())),
                    "Native world tile differs from its rotated source tile: " + placementId);
            // MultiPos uses the world tile and the footprint's rotated dimensions, matching what
            // WorldMulti reports through getDimX and getDimZ.
            MultiPos position = new MultiPos(
                    tile.worldTileX(), tile.worldTileZ(), footprint.widthChunks(), footprint.depthChunks());
            ResourceLocation actualBuildingId = dtcId(tile.nativeBuildingId(), "native building");
            // A non-null return from put means this decision instance already had metadata.
            require(metadata.put(tile, new NativeMetadata(
                    actualBuildingId, Objects.requireNonNull(officialByTile.get(tile)),
                    styleId, style, multiId, source, worldMulti, position)) == null,
                    "Native decision was prepared more than once: " + tile.position());
        }
    }

    /**
     * Copies each source cell into a world-sized array at its rotated position. Each projection
     * must land in bounds and on a distinct slot, and both arrays have the same length, so every
     * world slot ends up filled exactly once.
     */
    private static String[] projectSourceTiles(
            TerracedNativeTilePlan.Rotation rotation, int sourceWidth, int sourceDepth, String[] sourceByTile) {
        Objects.requireNonNull(rotation, "native tile rotation");
        Objects.requireNonNull(sourceByTile, "native source tiles");
        require(sourceWidth > 0 && sourceDepth > 0
                        && sourceByTile.length == Math.multiplyExact(sourceWidth, sourceDepth),
                "Native source tile grid has different dimensions");
        int worldWidth = swapsAxes(rotation) ? sourceDepth : sourceWidth;
        int worldDepth = swapsAxes(rotation) ? sourceWidth : sourceDepth;
        String[] worldByTile = new String[sourceByTile.length];
        for (int x = 0; x < sourceWidth; x++) {
            for (int z = 0; z < sourceDepth; z++) {
                String building = sourceByTile[Math.addExact(Math.multiplyExact(x, sourceDepth), z)];
                require(building != null && !building.isBlank(),
                        "Native source grid has an empty tile");
                var point = rotation.project(x, z, sourceWidth, sourceDepth);
                require(point.x() >= 0 && point.x() < worldWidth
                                && point.z() >= 0 && point.z() < worldDepth,
                        "Native rotation projected outside the world grid");
                // World cells use the world depth: point (2,1) in a 3-wide, 2-deep world maps to
                // 2*2+1 = 5.
                int target = Math.addExact(Math.multiplyExact(point.x(), worldDepth), point.z());
                require(worldByTile[target] == null,
                        "Native rotation projected duplicate world tiles");
                worldByTile[target] = building;
            }
        }
        return worldByTile;
    }

    /**
     * A reference match short-circuits; otherwise the four fields are compared, since && binds
     * tighter than ||.
     */
    private static boolean sameFootprint(
            DtcTerracedTargetCertification.WorldFootprint left,
            DtcTerracedTargetCertification.WorldFootprint right) {
        return left == right
                || left.minimumChunkX() == right.minimumChunkX()
                && left.minimumChunkZ() == right.minimumChunkZ()
                && left.widthChunks() == right.widthChunks()
                && left.depthChunks() == right.depthChunks();
    }

    /**
     * ROTATE_90 and ROTATE_270 are the only rotations that exchange width and depth.
     */
    private static boolean swapsAxes(TerracedNativeTilePlan.Rotation rotation) {
        return rotation == TerracedNativeTilePlan.Rotation.ROTATE_90
                || rotation == TerracedNativeTilePlan.Rotation.ROTATE_270;
    }

    /**
     * A null value throws NullPointerException carrying the role. The parsed id's m_135827_ value
     * must be exactly "b7_cities", or an IllegalStateException names the role.
     */
    private static ResourceLocation dtcId(String value, String role) {
        ResourceLocation id = ResourceLocation.parse(Objects.requireNonNull(value, role));
        require("b7_cities".equals(id.m_135827_()), role + " is outside b7_cities");
        return id;
    }

    /** One prepared native inventory whose tile metadata is immutable after preparation. */
    static final class Prepared implements AutoCloseable {
        /**
         * certifiedInfo binds constructed BuildingInfo instances, by identity, to the tile they
         * were certified for; it is only touched inside synchronized methods. closed is volatile
         * so apply, which is not synchronized, sees a close made on another thread.
         */
        private final DtcTerracedTargetDecisionSource source;
        private final Map<DtcTerracedTargetDecisionSource.NativeDecision, NativeMetadata> metadata;
        private final IdentityHashMap<BuildingInfo, NativeMetadata> certifiedInfo =
                new IdentityHashMap<>();
        private volatile boolean closed;

        /**
         * The caller's identity map is copied and then wrapped as unmodifiable, so later changes
         * to that map do not reach this inventory.
         */
        private Prepared(
                DtcTerracedTargetDecisionSource source,
                IdentityHashMap<DtcTerracedTargetDecisionSource.NativeDecision, NativeMetadata> metadata) {
            this.source = Objects.requireNonNull(source);
            IdentityHashMap<DtcTerracedTargetDecisionSource.NativeDecision, NativeMetadata> snapshot =
                    new IdentityHashMap<>();
            snapshot.putAll(metadata);
            this.metadata = Collections.unmodifiableMap(snapshot);
        }

        /** Copies the typed native fields into the Lost Cities chunk characteristics. */
        void apply(
                DtcTerracedTargetDecisionSource.NativeDecision decision,
                LostChunkCharacteristics characteristics) {
            // The lookup runs first, so a closed inventory or a foreign decision fails before any
            // characteristics field is written.
            NativeMetadata tile = metadata(decision);
            Objects.requireNonNull(characteristics, "Lost Cities chunk characteristics");
            characteristics.isCity = true;
            characteristics.couldHaveBuilding = true;
            characteristics.cityLevel = decision.nativeCityLevel();
            characteristics.buildingTypeId = tile.buildingId();
            characteristics.buildingType = tile.building();
            characteristics.cityStyleId = tile.styleId();
            characteristics.cityStyle = tile.style();
            characteristics.multiBuildingId = tile.multiId();
            characteristics.multiBuilding = tile.worldMulti();
            characteristics.multiPos = tile.multiPos();
            // Both road types are forced to NONE; requireInfoFields later rejects a BuildingInfo
            // whose road types differ.
            characteristics.rawPlannedRoadType = PlannedRoadType.NONE;
            characteristics.plannedRoadType = PlannedRoadType.NONE;
        }

        /** Certify an exact Lost Cities constructor instance for one source tile once. */
        synchronized void certifyBuildingInfo(
                DtcTerracedTargetDecisionSource.NativeDecision decision,
                BuildingInfo info) {
            // Only allowed while DtcTerracedNativeStructureDecisionScope reports an active scope.
            NativeMetadata tile = metadata(decision);
            require(DtcTerracedNativeStructureDecisionScope.isActive(),
                    "Native BuildingInfo certification escaped its bounded metadata scope");
            Objects.requireNonNull(info, "actual native constructor result");
            requireInfoFields(decision, info, tile);
            // Certifying the same instance again for the same tile returns early without growing
            // the cache; binding it to a different tile throws.
            NativeMetadata previous = certifiedInfo.get(info);
            if (previous != null) {
                require(previous == tile,
                        "Native BuildingInfo identity was rebound to another target");
                return;
            }
            // A new entry is refused once the cache already holds as many instances as there are
            // prepared tiles.
            require(certifiedInfo.size() < metadata.size(),
                    "Native constructor identity cache exceeds the exact prepared tile inventory");
            require(info.getCityStyle() == tile.style(),
                    "Native constructor result differs from the prepared source-bound CityStyle");
            certifiedInfo.put(info, tile);
        }

        /** Validate that a part is an actual floor of a certified building instance. */
        synchronized void requirePart(
                DtcTerracedTargetDecisionSource.NativeDecision decision,
                BuildingInfo info,
                IBuildingPart part) {
            // The BuildingInfo must already be certified for this exact tile and the inventory
            // must still be open.
            NativeMetadata tile = metadata(decision);
            Objects.requireNonNull(info, "actual Lost Cities BuildingInfo");
            Objects.requireNonNull(part, "actual Lost Cities building part");
            require(!closed && certifiedInfo.get(info) == tile,
                    "Native part lacks the once-certified actual BuildingInfo identity");
            requireInfoFields(decision, info, tile);
            // The part is matched by reference in either floor array; a null array counts as no
            // match.
            require(containsIdentity(info.floorTypes, part)
                            || containsIdentity(info.floorTypes2, part),
                    "Lost Cities part is not an actual floor of the prepared building instance");
        }

        private static void requireInfoFields(
                DtcTerracedTargetDecisionSource.NativeDecision decision,
                BuildingInfo info,
                NativeMetadata tile) {
            // Building and world multibuilding are compared by reference against the prepared
            // assets, multiBuildingPos by equals. The WorldMulti must also wrap the prepared
            // registry multibuilding instance.
            require(info.isCity && info.hasBuilding
                            && info.cityLevel == decision.nativeCityLevel()
                            && info.coord.chunkX() == decision.position().x()
                            && info.coord.chunkZ() == decision.position().z()
                            && info.buildingType == tile.building()
                            && info.multiBuilding == tile.worldMulti()
                            && info.multiBuildingPos.equals(tile.multiPos())
                            && info.rawPlannedRoadType == PlannedRoadType.NONE
                            && info.plannedRoadType == PlannedRoadType.NONE
                            && tile.worldMulti().usesSourceIdentity(tile.sourceMulti()),
                    "Lost Cities building instance differs from its prepared typed native assets");
        }

        private NativeMetadata metadata(DtcTerracedTargetDecisionSource.NativeDecision decision) {
            Objects.requireNonNull(decision, "typed native decision");
            require(!closed, "Prepared native characteristics were revoked");
            NativeMetadata held = metadata.get(decision);
            // The decision must still be the one the source holds at its position, so a decision
            // that was later replaced there is refused even if it was prepared.
            require(held != null && source.decisions().get(decision.position()) == decision,
                    "Native decision is outside this prepared target source");
            return held;
        }

        boolean runtimeEligible() {
            return false;
        }

        boolean authorizesMaterialization() {
            return false;
        }

        /**
         * After close, metadata lookups fail, so apply, certifyBuildingInfo and requirePart all
         * throw. Clearing the cache releases the certified BuildingInfo references.
         */
        @Override
        public synchronized void close() {
            closed = true;
            certifiedInfo.clear();
        }
    }

    /**
     * Holds the registry Building and CityStyle with their ids, the registry MultiBuilding as
     * sourceMulti, its rotated WorldMulti view, and the tile's position within that view.
     */
    private record NativeMetadata(
            ResourceLocation buildingId,
            Building building,
            ResourceLocation styleId,
            CityStyle style,
            ResourceLocation multiId,
            MultiBuilding sourceMulti,
            WorldMulti worldMulti,
            MultiPos multiPos) { }

    /**
     * Presents a rotated multibuilding grid to Lost Cities through ILostCityMultiBuilding while
     * keeping a reference to the registry asset it came from.
     */
    private static final class WorldMulti implements ILostCityMultiBuilding {
        private final MultiBuilding sourceIdentity;
        private final ResourceLocation id;
        private final int width;
        private final int depth;
        private final String[] worldTiles;

        private WorldMulti(
                MultiBuilding sourceIdentity,
                ResourceLocation id,
                int width,
                int depth,
                String[] worldTiles) {
            this.sourceIdentity = Objects.requireNonNull(sourceIdentity);
            this.id = Objects.requireNonNull(id);
            require(width > 0 && depth > 0
                            && worldTiles.length == Math.multiplyExact(width, depth),
                    "Rotated native multibuilding has invalid dimensions");
            this.width = width;
            this.depth = depth;
            // The tile array is cloned before validation, so the caller cannot change the grid
            // afterwards, and every tile must be non-blank.
            this.worldTiles = worldTiles.clone();
            for (String tile : this.worldTiles) {
                require(tile != null && !tile.isBlank(),
                        "Rotated native multibuilding has an empty tile");
            }
        }

        @Override
        public String getBuilding(int worldTileX, int worldTileZ) {
            // Coordinates are world-grid coordinates. Cells are read x-major at x * depth + z,
            // matching the order projectSourceTiles wrote them.
            require(worldTileX >= 0 && worldTileX < width
                            && worldTileZ >= 0 && worldTileZ < depth,
                    "Lost Cities requested a tile outside the rotated multibuilding");
            return worldTiles[Math.addExact(Math.multiplyExact(worldTileX, depth), worldTileZ)];
        }

        @Override public int getDimX() { return width; }
        @Override public int getDimZ() { return depth; }
        public String getName() { return id.toString(); }
        @Override public ResourceLocation getId() { return id; }

        /**
         * Reference comparison only, so an equal but distinct MultiBuilding does not count.
         */
        private boolean usesSourceIdentity(Object candidate) {
            return sourceIdentity == candidate;
        }
    }

    /**
     * Compares by reference rather than equals, so a different part that is equal to a floor is
     * not accepted.
     */
    private static boolean containsIdentity(Object[] values, Object expected) {
        if (values == null) {
            return false;
        }
        for (Object value : values) {
            if (value == expected) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every failed check in this class surfaces as IllegalStateException carrying the given
     * message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
