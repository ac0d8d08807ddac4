/*
 * Rebuilds a mission POI's footprint from immutable structure templates in two phases. prepare
 * runs the checks that need no world changes. It checks loot state, catalog readiness, definition
 * and template consistency, whether the saved bounds still match the transformed definition, and
 * whether the chunks are loaded. It then resolves a template and placement for each part, or logs
 * a reason and returns null. execute repeats the chunk and loot-context checks, snapshots and
 * clears every block in the bounds, and places each part. It then begins or switches the loot
 * mission context, restoring the snapshots if placement throws or the context cannot start.
 * Mission furniture is suspended throughout and resumed in finally with whether the context
 * started.
 */
package de.quavero.settlements.runtime.mission;

import de.calsator.world.port211.SrvPort;
import de.ixvenia.dtccore.B7CoreRegeln;
import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.StructurePart;
import de.quavero.settlements.common.transform.CoordinateTransform;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.ExternalMissionResetSources;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;
import de.quavero.settlements.runtime.asset.TemplatePart;
import de.quavero.settlements.runtime.loot.LootNodeSavedData;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;
import de.quavero.settlements.runtime.worldgen.StructureTemplateCache;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContext;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContexts;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Clearable;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.common.util.BlockSnapshot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance fields; callers must run prepare first and skip execute when it returns null.
 */
public final class MissionPropertyResetService {

    private static final Logger  LOGGER      = LoggerFactory.getLogger(MissionPropertyResetService.class);
    private static final int     RESET_FLAGS = 18;
    private static final Geometry.BlockPosition ZERO  = new Geometry.BlockPosition(0, 0, 0);
    /**
     * The same cooldown is passed to the preflight check and to the begin/switch call, so
     * preparation and commit judge repeats by one window.
     */
    public  static final long    REPEAT_COOLDOWN_DAYS = 5L;

    /**
     * A null template marks an empty part that execute skips; originalPlacementSeed is mix64 of
     * the POI generation seed XOR the part index.
     */
    public record PreparedPart(
            StructureTemplate template, BlockPos origin, BlockBox worldBounds,
            Rotation rotation, Mirror mirror, long originalPlacementSeed) {}

    public record PreparedReset(
            PoiRecord poi, UUID missionUuid, String missionType, int tier,
            long startDay, UUID expectedContextUuid,
            List<PreparedPart> parts, long resetSeed) {
        /**
         * Enforces the same 1..6 tier range that prepare checks. List.copyOf rejects a null list
         * or null elements and detaches the record from the caller's list.
         */
        public PreparedReset {
            Objects.requireNonNull(poi, "poi");
            Objects.requireNonNull(missionUuid, "missionUuid");
            if (missionType == null || missionType.isBlank()) {
                throw new IllegalArgumentException("mission type is required");
            }
            if (tier < 1 || tier > 6) {
                throw new IllegalArgumentException("mission tier must be 1..6");
            }
            Objects.requireNonNull(expectedContextUuid, "expectedContextUuid");
            parts = List.copyOf(parts);
        }
    }

    /**
     * placedParts counts only parts with a template; missionLootContextStarted is true only on the
     * success path.
     */
    public record ResetResult(
            boolean success, int clearedBlocks, int placedParts,
            boolean missionLootContextStarted) {}

    /**
     * Checks run from cheapest to costliest, and any failure logs its reason and returns null
     * rather than throwing. The remaining non-null checks happen in the PreparedReset constructor.
     */
    public PreparedReset prepare(
            ServerLevel level, PoiRecord poi, UUID missionUuid,
            int tier, String missionType) {
        Objects.requireNonNull(level, "level"); Objects.requireNonNull(poi, "poi");
        if (missionUuid == null) return unavailable(poi, "mission UUID is missing");
        if (tier < 1 || tier > 6) return unavailable(poi, "mission tier must be 1..6");
        LootNodeSavedData loot = LootNodeSavedData.get(level.m_7654_());
        // A loot state needing recovery blocks every reset, whatever the POI.
        if (loot.requiresRecovery()) return unavailable(poi, "loot state requires recovery");
        // This day is stored as the start day and reused at execute, so a reset straddling a day
        // boundary still records the day it was prepared on.
        long day = worldDay(level);
        if (!loot.canStartMissionContext(
                poi.poiUuid(), missionUuid, missionType, tier, day, REPEAT_COOLDOWN_DAYS)) {
            return unavailable(poi, "mission context tier/type mismatch or repeat cooldown");
        }
        // Captured so execute can refuse to run if another reset or session changed the POI's
        // context in between.
        UUID expectedContext = loot.contextUuid(poi.poiUuid());

        RuntimeAssetCatalog.Snapshot catalog = RuntimeCatalogContexts.get()
                .require(level).runtimeAssets();
        PinnedWorldgenContext pinned = PinnedWorldgenContexts.get().require(level);
        if (!catalog.materializationReady()) {
            return unavailable(poi, "runtime assets are not materialization-ready");
        }
        ExternalMissionResetSources.Source external;
        // An external source replaces both the catalog definition and the template lookup; a
        // failing resolve becomes an unavailable result instead of an exception.
        try {
            external = ExternalMissionResetSources.resolve(level, poi).orElse(null);
        } catch (RuntimeException ex) {
            return unavailable(poi, "pinned external reset source is unavailable: "
                    + ex.getMessage());
        }

        BuildingDefinition def = external == null
                ? catalog.buildingDefinitions().get(poi.buildingId()) : external.definition();
        // Only needed without an external source; the first planner building with a matching id
        // wins.
        RuntimeBuildingAsset asset = external == null ? catalog.plannerBuildings().stream()
                .filter(b -> b.id().equals(poi.buildingId())).findFirst().orElse(null) : null;
        if (def == null || (external == null && asset == null)) {
            return unavailable(poi, "building definition is missing");
        }
        if (!def.resetExclusions().isEmpty()) {
            return unavailable(poi, "reset exclusions require an explicit reset policy");
        }
        // Counts must match because the loop pairs definition part i with asset template part i by
        // index. An empty definition is refused for both sources.
        if ((external == null && def.structureParts().size() != asset.structureParts().size())
                || def.structureParts().isEmpty()) {
            return unavailable(poi, "definition/template part count differs or is empty");
        }

        var transform = new AssetTransform(rotation(poi.quarterTurnsClockwise()), poi.mirror());
        // Transforming the definition bounds with targetOrigin makes their minimum corner land
        // exactly on the POI's minimum corner.
        var targetOrigin = targetOrigin(def, poi.worldBounds(), transform);
        var transformed = CoordinateTransform.transformAround(
                def.bounds(), def.origin(), targetOrigin, transform);
        // Execute clears and snapshots exactly poi.worldBounds(), so those bounds must equal the
        // transformed definition or blocks outside the rebuilt area would be wiped.
        if (!poi.worldBounds().equals(box(transformed))) {
            return unavailable(poi, "saved POI bounds do not match the current immutable definition");
        }
        if (!allChunksLoaded(level, poi.worldBounds())) {
            return unavailable(poi, "one or more affected chunks are not already loaded");
        }
        List<PreparedPart> prepared = new ArrayList<>(def.structureParts().size());
        for (int i = 0; i < def.structureParts().size(); i++) {
            StructurePart part = def.structureParts().get(i);
            var partOrigin = CoordinateTransform.transformAround(
                    part.bounds().min(), def.origin(), targetOrigin, transform);
            var partBounds = CoordinateTransform.transformAround(
                    part.bounds(), def.origin(), targetOrigin, transform);
            // An external part flagged empty must still yield a non-null template to pass the
            // check below, but is stored with a null template and never placed.
            boolean empty = false;
            StructureTemplate template;
            if (external != null) {
                try {
                    template = external.template(level, part.index());
                    empty = external.isEmptyPart(part.index());
                } catch (RuntimeException ex) {
                    return unavailable(poi, "pinned external template is invalid: "
                            + ex.getMessage());
                }
            } else {
                TemplatePart templatePart = asset.structureParts().get(i);
                // Templates are looked up under the pinned catalog hash, so a reset uses the same
                // template set as the pinned worldgen context.
                template = StructureTemplateCache.get().find(
                        pinned.catalogHash(), level.m_215082_(),
                        ResourceLocation.parse(templatePart.templateId())).orElse(null);
            }
            if (template == null) {
                return unavailable(poi, "structure template is missing: " + part.bundlePath());
            }
            prepared.add(new PreparedPart(
                    empty ? null : template,
                    new BlockPos(partOrigin.x(), partOrigin.y(), partOrigin.z()),
                    box(partBounds), minecraftRotation(transform.rotation()),
                    transform.mirror() ? Mirror.FRONT_BACK : Mirror.NONE,
                    mix64(poi.generationSeed() ^ i)));
        }
        // At least one part must be placeable, or the area would only be cleared.
        if (prepared.stream().allMatch(p -> p.template() == null)) {
            return unavailable(poi, "mission reset has no placeable structure parts");
        }
        long seed = resetSeed(poi.poiUuid(), missionUuid);
        return new PreparedReset(poi, missionUuid, missionType, tier, day,
                expectedContext, List.copyOf(prepared), seed);
    }

    /** Prepares a reset with the legacy mission type. */
    @Deprecated(forRemoval = false) public PreparedReset prepare(ServerLevel level, PoiRecord poi, UUID missionUuid, int tier) {
        return prepare(level, poi, missionUuid, tier, "LEGACY");
    }

    /**
     * Any failure after blocks change is rolled back from snapshots. Every path returns a
     * ResetResult rather than throwing a RuntimeException.
     */
    public ResetResult execute(ServerLevel level, PreparedReset reset) {
        var poi = reset.poi(); int cleared = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        List<BlockSnapshot> undo = new ArrayList<>();
        boolean mutated = false;
        // Stays null until suspension succeeds, so finally resumes only what was actually
        // suspended.
        Consumer<Boolean> resumeMissionRobots = null;
        boolean started = false;
        try {
            // Chunks may have unloaded since prepare; the check runs again before anything is
            // touched.
            if (!allChunksLoaded(level, poi.worldBounds())) {
                LOGGER.error("Cannot execute mission reset for POI {}: an affected chunk "
                        + "unloaded after preflight", poi.poiUuid());
                return new ResetResult(false, 0, 0, false);
            }
            LootNodeSavedData loot = LootNodeSavedData.get(level.m_7654_());
            UUID currentContext = loot.contextUuid(poi.poiUuid());
            if (loot.requiresRecovery()) {
                LOGGER.error("Cannot execute mission reset for POI {}: loot state requires recovery "
                        + "(context {})", poi.poiUuid(), currentContext);
                return new ResetResult(false, 0, 0, false);
            }
            // Refuses when the context differs from the one seen at prepare, since begin/switch
            // below assumes that context.
            if (!currentContext.equals(reset.expectedContextUuid())) {
                LOGGER.error("Cannot execute mission reset for POI {}: loot context changed after "
                        + "preflight from {} to {}", poi.poiUuid(),
                        reset.expectedContextUuid(), currentContext);
                return new ResetResult(false, 0, 0, false);
            }
            // Loot sessions are closed before any block is snapshotted or replaced.
            DtcSettlements.closeLootSessionsForPoi(poi.poiUuid());
            resumeMissionRobots = MissionFurnitureResetBridge.suspend(level, poi.worldBounds());
            // An external source may hook in before and after the generic rebuild.
            var decorator = ExternalMissionResetSources.decorator(level, poi).orElse(null);
            if (decorator != null) {
                // Decorator failures are logged and swallowed, so they never abort or roll back
                // the rebuild.
                try { decorator.beforeReset(level, poi); } catch (RuntimeException ex) {
                    LOGGER.error("External reset decorator failed before resetting POI {}",
                            poi.poiUuid(), ex);
                }
            }
            // Snapshot every block first so a failed rebuild can be rolled back.
            for (int y = poi.worldBounds().minY(); y <= poi.worldBounds().maxY(); y++)
            for (int z = poi.worldBounds().minZ(); z <= poi.worldBounds().maxZ(); z++)
            for (int x = poi.worldBounds().minX(); x <= poi.worldBounds().maxX(); x++) {
                cursor.m_122178_(x, y, z);
                undo.add(BlockSnapshot.create(level.m_46472_(), level, cursor, RESET_FLAGS));
            }
            // Set only once every snapshot exists, so an exception while snapshotting skips
            // rollback because no block has changed yet.
            mutated = true;

            for (int y = poi.worldBounds().minY(); y <= poi.worldBounds().maxY(); y++)
            for (int z = poi.worldBounds().minZ(); z <= poi.worldBounds().maxZ(); z++)
            for (int x = poi.worldBounds().minX(); x <= poi.worldBounds().maxX(); x++) {
                cursor.m_122178_(x, y, z);
                BlockState old = level.m_8055_(cursor);
                // cleared counts positions whose prior state fails m_60795_.
                if (!old.m_60795_()) cleared++;
                // Container contents and any pending loot table are discarded before the block is
                // replaced.
                if (old.m_155947_()) {
                    discardContainerContentsBeforeReplacement(level.m_7702_(cursor));
                }
                level.m_7731_(cursor, Blocks.f_50016_.m_49966_(), RESET_FLAGS);
            }

            int placed = 0;
            for (int i = 0; i < reset.parts().size(); i++) {
                var part = reset.parts().get(i);
                if (part.template() == null) continue;
                // Rotation and mirror come from prepare, so each part lands in the same
                // orientation the bounds check verified.
                var settings = new StructurePlaceSettings().m_74379_(part.rotation())
                        .m_74377_(part.mirror()).m_74392_(true)
                        .m_74405_(false).m_74402_(true);
                // Mixing the reset seed with the part seed and index gives each part of each
                // mission on this POI its own seed. Another mission UUID gives different placement
                // randomness.
                long placementSeed = mix64(reset.resetSeed()
                        ^ part.originalPlacementSeed() ^ i);
                // A false placement result becomes an exception, so the catch block rolls back the
                // whole area.
                if (!BuriedSoilOrigins.placePart(part.template(), () -> part.template().m_230328_(
                        level, part.origin(), part.origin(), settings,
                        RandomSource.m_216335_(placementSeed), RESET_FLAGS))) {
                    throw new IllegalStateException(
                            "structure part returned false at " + part.origin());
                }
                placed++;
            }
            if (decorator != null) {
                try { decorator.afterReset(level, poi); } catch (RuntimeException ex) {
                    LOGGER.error("External reset decorator failed after resetting POI {}",
                            poi.poiUuid(), ex);
                }
            }
            // From the base context a new mission context is begun; otherwise the current one is
            // switched, passing currentContext as the context being replaced.
            boolean start = currentContext.equals(LootNodeSavedData.BASE_CONTEXT_UUID)
                    ? loot.beginMissionContext(poi.poiUuid(), reset.missionUuid(), reset.missionType(),
                    reset.tier(), reset.startDay(), REPEAT_COOLDOWN_DAYS)
                    : loot.switchMissionContext(poi.poiUuid(), currentContext,
                    reset.missionUuid(), reset.missionType(), reset.tier(),
                    reset.startDay(), REPEAT_COOLDOWN_DAYS);
            if (!start) {
                LOGGER.error("Mission POI {} was rebuilt, but loot context {} could not be started",
                        poi.poiUuid(), reset.missionUuid());
                // The rebuild is undone when the loot context cannot start, leaving blocks and
                // loot state consistent.
                rollback(level, undo, poi.poiUuid());
                return new ResetResult(false, cleared, placed, false);
            }
            LOGGER.info("Reset mission POI {} from {} immutable structure part(s): cleared {} "
                    + "non-air blocks; started authored loot context {}", poi.poiUuid(), placed,
                    cleared, reset.missionUuid());
            started = true;
            return new ResetResult(true, cleared, placed, true);
        } catch (RuntimeException ex) {
            // Rollback runs only after snapshotting finished, as recorded by mutated.
            LOGGER.error("Mission POI {} failed while rebuilding from immutable structure templates",
                    poi.poiUuid(), ex); if (mutated) rollback(level, undo, poi.poiUuid());
            return new ResetResult(false, cleared, 0, false);
        } finally {
            // Runs on every exit path after suspension and tells the resume hook whether the loot
            // context started.
            if (resumeMissionRobots != null) resumeMissionRobots.accept(started);
        }
    }

    /**
     * Walks snapshots in reverse. A position whose state differs is emptied of container contents
     * and restored in full. One with an equal state but a stored tag gets only its block entity
     * restored, then m_7260_ with the current and replaced states. Each failure is counted and
     * logged, never rethrown, so every snapshot is attempted.
     */
    private static void rollback(ServerLevel level, List<BlockSnapshot> snapshots, UUID poiUuid) {
        int failed = 0;
        for (int i = snapshots.size() - 1; i >= 0; i--) {
            var snapshot = snapshots.get(i);
            try {
                BlockState current = level.m_8055_(snapshot.getPos());
                if (!current.equals(snapshot.getReplacedBlock())) {
                    discardContainerContentsBeforeReplacement(
                            level.m_7702_(snapshot.getPos()));
                    if (!SrvPort.restoreToLocation(
                            snapshot, level, snapshot.getPos(), RESET_FLAGS)) {
                        failed++;
                    }
                    continue;
                }
                if (snapshot.getTag() != null) {
                    if (!SrvPort.restoreBlockEntity(snapshot, level, snapshot.getPos())) {
                        failed++;
                        continue;
                    }
                    level.m_7260_(snapshot.getPos(), current,
                            snapshot.getReplacedBlock(), RESET_FLAGS);
                }
            } catch (RuntimeException ex) {
                failed++;
                LOGGER.error("Failed to restore mission-reset rollback snapshot at {} for POI {}",
                        snapshot.getPos(), poiUuid, ex);
            }
        }
        // A clean rollback logs at warn level and one with failures at error level, both with the
        // total snapshot count.
        if (failed == 0) LOGGER.warn("Rolled back {} block snapshots after failed mission reset for POI {}",
                snapshots.size(), poiUuid);
        else LOGGER.error("Mission-reset rollback for POI {} restored {} snapshots with {} failures",
                poiUuid, snapshots.size(), failed);
    }

    /**
     * Discards container items and any pending loot table before the block is replaced;
     * returns whether the block entity was a container.
     */
    static boolean discardContainerContentsBeforeReplacement(BlockEntity entity) {
        // Returns true for any Container. Randomizable containers first get m_59626_(null, 0L) so
        // pending loot cannot fill the block again, then both kinds are cleared through m_6211_.
        if (entity instanceof Container inventory) {
            if (entity instanceof RandomizableContainerBlockEntity lootContainer) {
                clearPendingLootThenStoredContents(
                        () -> lootContainer.m_59626_(null, 0L), ((Clearable) inventory)::m_6211_);
            } else {
                clearPendingLootThenStoredContents(() -> { }, ((Clearable) inventory)::m_6211_);
            }
            return true;
        }
        return false;
    }

    /** Clears any pending loot table before clearing the stored contents. */
    static void clearPendingLootThenStoredContents(
            Runnable clearPendingLootTable, Runnable clearStoredContents) {
        // Runs the loot-table step before the contents step; either argument being null throws
        // before anything runs.
        Objects.requireNonNull(clearPendingLootTable, "clearPendingLootTable").run();
        Objects.requireNonNull(clearStoredContents, "clearStoredContents").run();
    }

    /**
     * Transforms the definition bounds around a zero origin, then shifts them so their minimum
     * meets the POI's minimum. Example: a transformed minimum of (-3, 0, -5) and a POI minimum of
     * (100, 64, 200) give origin (103, 64, 205). subtractExact throws on int overflow instead of
     * wrapping.
     */
    static Geometry.BlockPosition targetOrigin(
            BuildingDefinition def, BlockBox poiBounds, AssetTransform transform) {
        var t = CoordinateTransform.transformAround(def.bounds(), def.origin(), ZERO, transform);
        return new Geometry.BlockPosition(
                Math.subtractExact(poiBounds.minX(), t.min().x()),
                Math.subtractExact(poiBounds.minY(), t.min().y()),
                Math.subtractExact(poiBounds.minZ(), t.min().z()));
    }

    /**
     * Each UUID half is rotated by a different amount before XOR, so equal halves do not cancel.
     * With equal POI and mission UUIDs, unrotated most-significant halves would XOR to zero.
     * nonZero then guarantees a non-zero result.
     */
    static long resetSeed(UUID poi, UUID mission) {
        Objects.requireNonNull(poi, "poiUuid"); Objects.requireNonNull(mission, "missionUuid");
        return nonZero(mix64(poi.getMostSignificantBits()
                ^ Long.rotateLeft(poi.getLeastSignificantBits(), 17)
                ^ Long.rotateLeft(mission.getMostSignificantBits(), 31)
                ^ Long.rotateLeft(mission.getLeastSignificantBits(), 47)));
    }
    static long worldDay(ServerLevel level) {
        // floorDiv by 24000 plus one makes input 0..23999 day 1 and 24000 day 2; negative input
        // rounds down, so -1 gives day 0.
        return Math.floorDiv(B7CoreRegeln.linear(level.m_46468_()), 24000L) + 1L;
    }

    /**
     * Block coordinates become chunk coordinates by an arithmetic shift of 4. For example, minX -1
     * and maxX 31 give chunk columns -1 through 1. The check returns false at the first column
     * where m_7131_ yields null.
     */
    private static boolean allChunksLoaded(ServerLevel level, BlockBox bounds) {
        for (int x = SectionRange.minChunk(bounds.minX()); x <= SectionRange.maxChunk(bounds.maxX()); x++)
            for (int z = SectionRange.minChunk(bounds.minZ()); z <= SectionRange.maxChunk(bounds.maxZ()); z++) {
                if (level.m_7726_().m_7131_(x, z) == null) return false;
            }
        return true;
    }
    /**
     * Always returns null, so each failure in prepare is a single return unavailable(...) with a
     * logged reason.
     */
    private PreparedReset unavailable(PoiRecord poi, String reason) {
        LOGGER.error("Cannot prepare mission reset for POI {} ({}): {}",
                poi.poiUuid(), poi.buildingId(), reason);
        return null;
    }

    private static BlockBox box(Geometry.Bounds bounds) {
        return new BlockBox(bounds.min().x(), bounds.min().y(), bounds.min().z(),
                bounds.max().x(), bounds.max().y(), bounds.max().z());
    }
    /**
     * floorMod keeps negative turns in range: -1 becomes 3 (WEST), and 5 becomes 1 (EAST).
     */
    private static Geometry.QuarterRotation rotation(int turns) {
        return switch (Math.floorMod(turns, 4)) { case 0 -> Geometry.QuarterRotation.NORTH; case 1 -> Geometry.QuarterRotation.EAST;
            case 2 -> Geometry.QuarterRotation.SOUTH; default -> Geometry.QuarterRotation.WEST; };
    }
    private static Rotation minecraftRotation(Geometry.QuarterRotation r) {
        return switch (r) { case NORTH -> Rotation.NONE; case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180; case WEST -> Rotation.COUNTERCLOCKWISE_90; };
    }
    /**
     * Replaces a zero seed with a fixed non-zero constant and leaves every other value unchanged.
     */
    private static long nonZero(long v) { return v == 0L ? 0x6A09E667F3BCC909L : v; }
    /**
     * Alternates xor-shifts and multiplications so every input bit affects every output bit; the
     * part and placement seeds use it.
     */
    private static long mix64(long value) {
        long v = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        v = (v ^ (v >>> 27)) * 0x94D049BB133111EBL; return v ^ (v >>> 31);
    }
    /**
     * Both bounds use the same flooring shift, e.g. block -1 and block -16 both map to chunk -1,
     * and block 15 maps to chunk 0.
     */
    private static final class SectionRange {
        static int minChunk(int block) { return block >> 4; }
        static int maxChunk(int block) { return block >> 4; }
    }
}
