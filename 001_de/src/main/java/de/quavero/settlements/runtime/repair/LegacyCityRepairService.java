/*
 * Runs administrator repairs on city POIs that were already placed, as a dry run or as an apply,
 * and reports each run as an `Inspection`. The basement repair first checks the level and record
 * and gathers clearance boxes from interior rooms and mission-marker terrain metadata. It then
 * requires every covered chunk to be loaded before it scans each distinct cell. Natural-terrain
 * cells become candidates and other non-empty cells are counted as preserved. Apply re-reads each
 * candidate and replaces it only if it is still natural terrain. Cabin-wall requests always return
 * an unavailable result. `prepareCabin` and `targetOrigin` compute where each pinned cabin
 * template part would be placed.
 */
package de.quavero.settlements.runtime.repair;

import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.StructurePart;
import de.quavero.settlements.common.transform.CoordinateTransform;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldRoom;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;
import de.quavero.settlements.runtime.asset.TemplatePart;
import de.quavero.settlements.runtime.worldgen.StructureTemplateCache;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContext;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContexts;
import de.quavero.settlements.runtime.worldgen.migration.LoadedCityInteriorRepairService;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainClearanceMetadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Isolated administrator utilities for already spawned legacy city geometry.
 *
 * <p>Only already-loaded chunks are checked; no chunk tickets are created and
 * dry-runs never modify blocks. Apply performs explicitly enumerated geometry
 * repairs only.</p>
 */
public final class LegacyCityRepairService {

    /**
     * Serves as the target origin in `targetOrigin`, where transforming around it gives the
     * definition's bounds in local coordinates.
     */
    private static final Geometry.BlockPosition ZERO = new Geometry.BlockPosition(0, 0, 0);
    /**
     * Flags passed to `m_7731_` for every block the basement apply changes.
     */
    private static final int UPDATE_FLAGS = 18;
    private static final String CABIN_ID = "b7_settlements:cabin_06";

    /**
     * The inspect methods are dry runs; the apply methods may change blocks. Both modes share one
     * implementation per repair.
     */
    public Inspection inspectBasement(ServerLevel level, PoiRecord record) {
        return basement(level, record, false);
    }

    public Inspection applyBasement(ServerLevel level, PoiRecord record) {
        return basement(level, record, true);
    }

    /**
     * Both cabin-wall entry points delegate to `cabinWalls`, which returns an unavailable result.
     */
    public Inspection inspectCabinWalls(ServerLevel level, PoiRecord record) {
        return cabinWalls(level, record, false);
    }

    public Inspection applyCabinWalls(ServerLevel level, PoiRecord record) {
        return cabinWalls(level, record, true);
    }

    private static Inspection basement(
            ServerLevel level, PoiRecord record, boolean apply) {
        // The preflight result is computed first but is only reported after the box lookup, so a
        // metadata failure takes precedence over a preflight reason.
        String unavailable = preflight(level, record);
        List<BlockBox> boxes;
        // Any runtime exception from reading rooms or marker metadata becomes an unavailable
        // result instead of propagating to the caller.
        try {
            boxes = clearanceBoxes(record);
        } catch (RuntimeException exception) {
            return unavailable(
                    "BASEMENT", apply, record,
                    "malformed authored clearance metadata: " + exception.getMessage());
        }
        if (unavailable != null) {
            return unavailable("BASEMENT", apply, record, unavailable);
        }
        if (boxes.isEmpty()) {
            return unavailable(
                    "BASEMENT", apply, record,
                    "POI has no authored interior or terrain-clearance boxes");
        }
        // This check runs in both modes, so neither a dry run nor an apply scans a box that
        // touches an unloaded chunk column.
        if (!allChunksLoaded(level, boxes)) {
            return unavailable(
                    "BASEMENT", apply, record,
                    "one or more exact clearance chunks are not already loaded");
        }

        // Insertion order follows the scan, so findings are listed box by box and, within a box,
        // by y, then z, then x.
        Map<Long, BlockFinding> candidates = new LinkedHashMap<>();
        int expected = 0;
        int preservedConflicts = 0;
        // Overlapping boxes share cells, and this set ensures each cell is counted once. For
        // example, two boxes that overlap in a 3x1x1 strip add those 3 cells to `expected` only
        // once.
        Set<Long> seen = new HashSet<>();
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        for (BlockBox box : boxes) {
            for (int y = box.minY(); y <= box.maxY(); ++y) {
                for (int z = box.minZ(); z <= box.maxZ(); ++z) {
                    for (int x = box.minX(); x <= box.maxX(); ++x) {
                        position.m_122178_(x, y, z);
                        if (!seen.add(position.m_121878_())) continue;
                        ++expected;
                        BlockState current = level.m_8055_(position);
                        // Cells for which `m_60795_` holds count toward `expected` but are neither
                        // candidates nor conflicts.
                        if (current.m_60795_()) continue;
                        if (LoadedCityInteriorRepairService.isNaturalTerrain(current)) {
                            candidates.putIfAbsent(
                                    position.m_121878_(), finding(
                                    position, current, "NATURAL_TERRAIN"));
                        } else {
                            // Non-natural blocks are never changed; they only raise the
                            // preserved-conflict count.
                            ++preservedConflicts;
                        }
                    }
                }
            }
        }

        int mutations = 0;
        if (apply) {
            for (BlockFinding found : candidates.values()) {
                BlockPos target = new BlockPos(found.x(), found.y(), found.z());
                // The state is read again at apply time, so a cell that is no longer natural
                // terrain since the scan is skipped rather than overwritten.
                BlockState current = level.m_8055_(target);
                if (!LoadedCityInteriorRepairService.isNaturalTerrain(current)) continue;
                // A mutation is counted only when `m_7731_` returns true, so `mutations` can be
                // lower than the candidate count.
                if (level.m_7731_(
                        target, Blocks.f_50016_.m_49966_(),
                        UPDATE_FLAGS)) {
                    ++mutations;
                }
            }
        }
        // `candidateCells` reports the scanned candidates in both modes. Only
        // `blockMutationsPerformed` shows what apply actually changed, and it is 0 on a dry run.
        return available(
                "BASEMENT", apply, record, expected, candidates.size(),
                preservedConflicts, mutations, candidates.values());
    }

    private static Inspection cabinWalls(
            ServerLevel level, PoiRecord record, boolean apply) {
        // Returns an unavailable result for both modes without reading the level.
        return unavailable(
                "CABIN_WALLS", apply, record,
                "legacy editor-owned cabin repair is unavailable in the clean-room runtime");
    }

    /**
     * Resolves the cabin from the level's pinned runtime assets by `buildingId`, in both the
     * definition map and the planner list. Parts are paired by index, the saved bounds are
     * checked, and each part's template is loaded. Any missing, mismatched or unready input throws
     * `IllegalStateException` instead of returning a partial cabin.
     */
    private static PreparedCabin prepareCabin(
            ServerLevel level, PoiRecord record) {
        PinnedWorldgenContext context = PinnedWorldgenContexts.get().require(level);
        RuntimeAssetCatalog.Snapshot catalog = context.runtimeAssets();
        if (!catalog.materializationReady()) {
            throw new IllegalStateException("runtime assets are not materialization-ready");
        }
        BuildingDefinition definition =
                catalog.buildingDefinitions().get(record.buildingId());
        RuntimeBuildingAsset multipart = catalog.plannerBuildings().stream()
                .filter(asset -> asset.id().equals(record.buildingId()))
                .findFirst()
                .orElse(null);
        if (definition == null || multipart == null) {
            throw new IllegalStateException("current immutable cabin definition is missing");
        }
        // Definition parts and template parts are matched by position in their lists, which
        // requires equal, non-zero counts.
        if (definition.structureParts().isEmpty()
                || definition.structureParts().size() != multipart.structureParts().size()) {
            throw new IllegalStateException("cabin definition/template part count differs or is empty");
        }

        // The record's quarter turns are normalized by `rotation` first, so a value such as -1 or
        // 5 still yields a valid rotation.
        AssetTransform transform = new AssetTransform(
                rotation(record.quarterTurnsClockwise()), record.mirror());
        Geometry.BlockPosition targetOrigin =
                targetOrigin(definition, record.worldBounds(), transform);
        Geometry.Bounds expected = CoordinateTransform.transformAround(
                definition.bounds(), definition.origin(), targetOrigin, transform);
        // The transformed definition bounds must match the saved world bounds exactly after
        // conversion by `box`. Any difference rejects the cabin.
        if (!record.worldBounds().equals(box(expected))) {
            throw new IllegalStateException("saved cabin bounds do not match the current pinned definition");
        }

        List<PreparedPart> parts = new ArrayList<>();
        for (int i = 0; i < definition.structureParts().size(); ++i) {
            StructurePart part = definition.structureParts().get(i);
            TemplatePart template = multipart.structureParts().get(i);
            Geometry.BlockPosition target = CoordinateTransform.transformAround(
                    part.bounds().min(), definition.origin(), targetOrigin, transform);
            // Templates are looked up under the pinned context's catalog hash together with the
            // level's `m_215082_` value. A template absent from the cache throws and names its id.
            StructureTemplate loaded = StructureTemplateCache.get()
                    .find(context.catalogHash(), level.m_215082_(),
                            ResourceLocation.parse(template.templateId()))
                    .orElseThrow(() -> new IllegalStateException(
                            "missing pinned template " + template.templateId()));
            // A mirrored transform maps to `Mirror.FRONT_BACK`; otherwise `Mirror.NONE` is used.
            parts.add(new PreparedPart(
                    loaded, new BlockPos(
                    target.x(), target.y(), target.z()), minecraftRotation(transform.rotation()),
                    transform.mirror() ? Mirror.FRONT_BACK : Mirror.NONE));
        }
        return new PreparedCabin(List.copyOf(parts));
    }

    /**
     * Transforms the definition around `ZERO` and subtracts the resulting local minimum from the
     * saved minimum. For example, a local minimum of (-2,0,-3) and a saved minimum of (100,64,200)
     * give an origin of (102,64,203). `subtractExact` throws `ArithmeticException` on int overflow
     * rather than wrapping.
     */
    static Geometry.BlockPosition targetOrigin(
            BuildingDefinition definition, BlockBox actual, AssetTransform transform) {
        Geometry.Bounds local = CoordinateTransform.transformAround(
                definition.bounds(), definition.origin(), ZERO, transform);
        return new Geometry.BlockPosition(
                Math.subtractExact(actual.minX(), local.min().x()),
                Math.subtractExact(actual.minY(), local.min().y()),
                Math.subtractExact(actual.minZ(), local.min().z()));
    }

    /**
     * Boxes with identical coordinates are merged by `key`. A marker box with the same coordinates
     * as an interior room replaces that entry but keeps the room's original position in the map.
     * Boxes that overlap without being equal are all kept, and the scan dedupes their shared
     * cells.
     */
    private static List<BlockBox> clearanceBoxes(PoiRecord record) {
        Map<String, BlockBox> byCoordinates = new LinkedHashMap<>();
        record.rooms().stream()
                .filter(WorldRoom::interior)
                .map(WorldRoom::bounds)
                .forEach(box -> byCoordinates.put(key(box), box));
        record.missionMarkers().stream()
                .flatMap(marker -> TerrainClearanceMetadata.boxes(marker).stream())
                .forEach(box -> byCoordinates.put(key(box), box));
        return List.copyOf(byCoordinates.values());
    }

    /**
     * Joins min and max coordinates with colons, for example "1:2:3:4:5:6".
     */
    private static String key(BlockBox box) {
        return box.minX() + ":" + box.minY() + ":" + box.minZ() + ":"
                + box.maxX() + ":" + box.maxY() + ":" + box.maxZ();
    }

    /**
     * Returns null when the run may proceed, and otherwise returns the reason text. The record's
     * dimension string must equal the string form of the level's `m_46472_().m_135782_()`.
     */
    private static String preflight(ServerLevel level, PoiRecord record) {
        if (level == null || record == null) return "level and POI are required";
        if (!Objects.equals(
                record.dimension(), level.m_46472_().m_135782_().toString())) {
            return "POI is in another dimension";
        }
        if (record.worldBounds() == null) return "POI has no saved world bounds";
        return null;
    }

    private static boolean allChunksLoaded(
            ServerLevel level, List<BlockBox> boxes) {
        for (BlockBox box : boxes) {
            // An arithmetic shift by 4 gives the 16-block chunk coordinate and rounds down for
            // negatives. For example, x from -1 to 17 covers chunk columns -1, 0 and 1.
            for (int chunkX = box.minX() >> 4; chunkX <= box.maxX() >> 4; ++chunkX) {
                for (int chunkZ = box.minZ() >> 4; chunkZ <= box.maxZ() >> 4; ++chunkZ) {
                    // A null result from `m_7131_` for any column fails the whole check.
                    if (level.m_7726_().m_7131_(chunkX, chunkZ) == null) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static BlockFinding finding(
            BlockPos position, BlockState current, String expected) {
        return new BlockFinding(
                position.m_123341_(), position.m_123342_(), position.m_123343_(),
                blockId(current), expected);
    }

    /**
     * Returns the string form of the registry key of the state's block, as reported in
     * `currentBlock`.
     */
    private static String blockId(BlockState state) {
        return BuiltInRegistries.f_256975_
                .m_7981_(state.m_60734_()).toString();
    }

    /**
     * A ready result always reports zero chunk loads and zero tickets, an empty reason, and the
     * backup-and-confirmation flag set.
     */
    private static Inspection available(
            String repair, boolean apply, PoiRecord record, int expected, int candidates,
            int preserved, int mutations, Collection<BlockFinding> findings) {
        return new Inspection(
                repair, apply ? "APPLY" : "DRY_RUN", record.poiUuid().toString(), record.buildingId(),
                record.dimension(), true, "", expected, candidates, preserved, mutations, 0, 0, true,
                List.copyOf(findings));
    }

    /**
     * Tolerates a null record by using empty strings for its fields. All counts are zero and no
     * findings are listed.
     */
    private static Inspection unavailable(
            String repair, boolean apply, PoiRecord record, String reason) {
        return new Inspection(
                repair, apply ? "APPLY" : "DRY_RUN",
                record == null ? "" : record.poiUuid().toString(),
                record == null ? "" : record.buildingId(),
                record == null ? "" : record.dimension(), false, reason, 0, 0, 0, 0, 0, 0, true,
                List.of());
    }

    private static BlockBox box(Geometry.Bounds bounds) {
        return new BlockBox(
                bounds.min().x(), bounds.min().y(), bounds.min().z(), bounds.max().x(),
                bounds.max().y(), bounds.max().z());
    }

    /**
     * `floorMod` keeps negative turns in range: -1 becomes 3 (WEST) and 5 becomes 1 (EAST).
     */
    private static Geometry.QuarterRotation rotation(int turns) {
        return switch (Math.floorMod(turns, 4)) {
            case 0 -> Geometry.QuarterRotation.NORTH;
            case 1 -> Geometry.QuarterRotation.EAST;
            case 2 -> Geometry.QuarterRotation.SOUTH;
            default -> Geometry.QuarterRotation.WEST;
        };
    }

    /**
     * WEST maps to counter-clockwise 90, which is the same as three clockwise quarter turns.
     */
    private static Rotation minecraftRotation(
            Geometry.QuarterRotation rotation) {
        return switch (rotation) {
            case NORTH -> Rotation.NONE;
            case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
        };
    }

    /** Result of a repair dry-run or apply; serialized into the repair manifest. */
    public record Inspection(
            String repair,
            String mode,
            String poiUuid,
            String buildingId,
            String dimension,
            boolean ready,
            String reason,
            int expectedCells,
            int candidateCells,
            int preservedConflictCells,
            int blockMutationsPerformed,
            int chunkLoadsPerformed,
            int chunkTicketsCreated,
            boolean backupAndAdminConfirmationRequired,
            List<BlockFinding> candidates
    ) {
        /**
         * Copies the findings into an unmodifiable list. `List.copyOf` throws on a null list or
         * null elements.
         */
        public Inspection {
            candidates = List.copyOf(candidates);
        }
    }

    /**
     * Holds a cell position, the registry id of the block found there, and the label of the
     * expected replacement.
     */
    public record BlockFinding(
            int x, int y, int z, String currentBlock, String expectedBlock) {
    }

    private record ExpectedBlock(
            BlockPos position, BlockState state) {
    }

    private record PreparedCabin(
            List<PreparedPart> parts) {
    }

    /**
     * Holds one loaded template with its world origin, rotation and mirror, ready to be placed.
     */
    private record PreparedPart(
            StructureTemplate template, BlockPos origin,
            Rotation rotation, Mirror mirror) {
    }
}
