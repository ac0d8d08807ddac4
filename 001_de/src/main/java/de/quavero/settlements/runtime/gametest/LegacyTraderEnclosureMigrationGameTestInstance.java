/*
 * Runs one quarter-turn variant of a game test for the legacy trader enclosure migration. execute
 * builds the placement, POI and settlement record for part 1 of the building and writes them into
 * the saved settlement index. It then gets the migration descriptor, overwrites the target blocks
 * with stale states and plants a player block that must hold the migration in conflict. After the
 * player block is swapped out, a chunk-load notification and a tick must finish the migration, and
 * a replay must leave the receipt unchanged.
 */
package de.quavero.settlements.runtime.gametest;

import de.calsator.world.port211.SrvPort;
import de.calsator.world.port211.gametest.BuiltinTestFunctions;
import de.calsator.world.port211.gametest.FunctionGameTestInstance;
import de.calsator.world.port211.gametest.GtAssert;
import de.calsator.world.port211.gametest.TestData;
import de.calsator.world.port211.gametest.TestEnvironmentDefinition;
import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.common.model.StructurePart;
import de.quavero.settlements.common.transform.CoordinateTransform;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.SettlementRecord;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.mission.TraderLifecycleService;
import de.quavero.settlements.runtime.worldgen.PoiMetadataBuilder;
import de.quavero.settlements.runtime.worldgen.SettlementStructureBuilder;
import de.quavero.settlements.runtime.worldgen.StructurePlacement;
import de.quavero.settlements.runtime.worldgen.StructureTemplateCache;
import de.quavero.settlements.runtime.worldgen.migration.LegacyPartMigrationDescriptor;
import de.quavero.settlements.runtime.worldgen.migration.LegacyPartMigrationState;
import de.quavero.settlements.runtime.worldgen.migration.LegacyPartMigrationStatus;
import de.quavero.settlements.runtime.worldgen.migration.LegacyTraderEnclosureContract;
import de.quavero.settlements.runtime.worldgen.migration.LegacyTraderEnclosureMigrationService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Migrates the legacy trader enclosure for one quarter-turn rotation: a
 * player-placed block first holds the migration in conflict, and once it is
 * removed every exact slice must complete and match the template.
 */
final class LegacyTraderEnclosureMigrationGameTestInstance extends FunctionGameTestInstance {
    /**
     * Selects which of the four variants this instance checks; it drives the asset origin, the
     * seed, the settlement id, the Minecraft rotation and which stale position gets the player
     * block.
     */
    private final Geometry.QuarterRotation rotation;

    LegacyTraderEnclosureMigrationGameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> environment,
                                                   Geometry.QuarterRotation rotation) {
        // The always-pass function is handed to the superclass only; run is overridden, so the
        // real checks live in execute.
        super(BuiltinTestFunctions.ALWAYS_PASS, environment);
        this.rotation = rotation;
    }

    @Override
    public void run(GameTestHelper helper) {
        // Any Throwable, including a failed check or a missing registry entry, is caught and
        // reported with the rotation, so one variant's failure text says which rotation broke.
        try {
            execute(helper);
            helper.m_177412_();
        } catch (Throwable exception) {
            helper.m_177284_("legacy enclosure " + rotation + " failed: " + exception);
        }
    }

    private void execute(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        String dimensionId = level.m_46472_().m_135782_().toString();
        RuntimeAssetCatalog.Snapshot catalog = RuntimeAssetCatalog.get().snapshot();
        BuildingDefinition definition = catalog.buildingDefinitions().get("b7_settlements:haendler1");
        // Checked before the next line dereferences the definition, so a missing asset shows this
        // message rather than a bare null pointer failure.
        helper.m_246336_(definition != null, "production haendler1 definition must be loaded");
        // Only the part with index 1 is migrated here; if there is none, orElseThrow throws and
        // run reports it.
        StructurePart part = definition.structureParts().stream().filter(candidate -> candidate.index() == 1).findFirst().orElseThrow();

        // Each rotation gets its own seed by adding its clockwise turn count to a fixed base, so
        // the variants differ whenever their turn counts differ.
        long placementSeed = 0x71A91000L + rotation.quarterTurnsClockwise();
        // A name-based UUID, so the same rotation yields the same settlement id on every run.
        UUID settlementId = UUID.nameUUIDFromBytes(("dtc-enclosure-" + rotation).getBytes(StandardCharsets.UTF_8));
        BlockPos origin = helper.m_177449_(relativeAssetOrigin(rotation));
        Geometry.BlockPosition absoluteOrigin = new Geometry.BlockPosition(origin.m_123341_(), origin.m_123342_(), origin.m_123343_());
        AssetTransform transform = new AssetTransform(rotation, false);
        // Maps the part's minimum corner from definition space, pivoting on the definition origin,
        // to world coordinates; this becomes the template placement corner.
        Geometry.BlockPosition placementLocalOrigin = CoordinateTransform.transformAround(
                part.bounds().min(), definition.origin(), absoluteOrigin, transform);
        // The whole part box is transformed the same way, giving the world-space bounds stored on
        // the placement.
        Geometry.Bounds transformedPart = CoordinateTransform.transformAround(
                part.bounds(), definition.origin(), absoluteOrigin, transform);
        StructurePlacement placement = new StructurePlacement(
                StructurePlacement.Kind.BUILDING, "b7_settlements:haendler1",
                ResourceLocation.parse("b7_settlements:building/haendler1/part_1"),
                new BlockPos(placementLocalOrigin.x(), placementLocalOrigin.y(), placementLocalOrigin.z()),
                new BlockBox(transformedPart.min().x(), transformedPart.min().y(), transformedPart.min().z(),
                        transformedPart.max().x(), transformedPart.max().y(), transformedPart.max().z()),
                minecraftRotation(rotation), Mirror.NONE, placementSeed);
        // The POI is built from the same origin, transform and seed as the placement, so its
        // property bounds line up with the blocks being migrated.
        PoiRecord poi = new PoiMetadataBuilder().build(settlementId, "migration-" + rotation.name().toLowerCase(),
                dimensionId, definition, absoluteOrigin, transform, placementSeed);
        SettlementRecord settlement = new SettlementRecord(
                settlementId, SettlementSize.TOWN, dimensionId, poi.propertyBounds(),
                placementSeed, List.of(poi.poiUuid()), poi.poiUuid());
        SettlementStructureBuilder.BuildResult result = new SettlementStructureBuilder.BuildResult(
                List.of(placement), List.of(poi), settlement);
        SettlementIndexSavedData index = SettlementIndexSavedData.get(level.m_7654_());
        // The settlement and its POI must be in the index before the descriptor is taken and the
        // service registers, since migration state is read back from this index by descriptor key.
        index.restoreGeneratedCityMetadata(settlement, List.of(poi), 59);
        LegacyPartMigrationDescriptor descriptor = LegacyTraderEnclosureMigrationService.descriptor(
                result, catalog, dimensionId);

        // Every target chunk must already be loaded before migration starts.
        for (long packedChunkSlice : descriptor.expectedChunkSlices()) {
            // Each packed slice is unpacked to chunk x and z; a null chunk here means the test
            // area does not cover that slice and the run stops before any block is written.
            helper.m_246336_(level.m_7726_().m_7131_(
                            LegacyTraderEnclosureContract.unpackChunkX(packedChunkSlice),
                            LegacyTraderEnclosureContract.unpackChunkZ(packedChunkSlice)) != null,
                    "GameTest must naturally hold every exact target chunk before migration");
        }

        List<StructureTemplate.StructureBlockInfo> expected = expectedStates(level, placement);
        // 508 is the sum of the three per-block counts checked after migration: 172 + 316 + 20.
        GtAssert.assertValueEqual(helper, expected.size(), 508, "resolved transformed enclosure state count");

        // Overwrite every expected position with a stale state: the first one at
        // origin height gets a distinct block, the rest of that layer another,
        // and everything above is cleared.
        int seededAtOrigin = 0;
        for (var info : expected) {
            // Shifting a block coordinate right by 4 gives its chunk coordinate, for example x =
            // 43 gives chunk 2 and x = -1 gives chunk -1.
            LevelChunk chunk = level.m_7726_().m_7131_(info.f_74675_().m_123341_() >> 4, info.f_74675_().m_123343_() >> 4);
            helper.m_246336_(chunk != null, "target chunk must stay loaded");
            // The post-increment gives the distinct block only to the first position, in sorted
            // order, that sits at the origin height.
            BlockState stale = info.f_74675_().m_123342_() == placement.origin().m_123342_()
                    ? (seededAtOrigin++ == 0 ? Blocks.f_50062_.m_49966_() : Blocks.f_49992_.m_49966_())
                    : Blocks.f_50016_.m_49966_();
            SrvPort.setBlockStateSkipAllSideEffects(chunk, info.f_74675_(), stale);
        }
        // NORTH and EAST pick their player position on the origin layer, SOUTH and WEST one layer
        // above it.
        boolean northOrEast = rotation == Geometry.QuarterRotation.NORTH
                || rotation == Geometry.QuarterRotation.EAST;
        var preservationSite = expected.stream()
                .filter(info -> info.f_74675_().m_123342_()
                        == placement.origin().m_123342_() + (northOrEast ? 0 : 1))
                .findFirst().orElseThrow();
        // A different player block per rotation, so each variant checks its own conflicting state.
        BlockState playerDoor = switch (rotation) {
            case NORTH -> Blocks.f_49993_.m_49966_();
            case EAST -> Blocks.f_50069_.m_49966_();
            case SOUTH -> Blocks.f_50062_.m_49966_();
            case WEST -> Blocks.f_50090_.m_49966_();
        };
        LevelChunk playerTargetChunk = level.m_7726_().m_7131_(
                preservationSite.f_74675_().m_123341_() >> 4, preservationSite.f_74675_().m_123343_() >> 4);
        SrvPort.setBlockStateSkipAllSideEffects(playerTargetChunk, preservationSite.f_74675_(), playerDoor);
        // Another expected position in the same chunk as the player block; its state must stay
        // unchanged while that chunk's slice is in conflict.
        StructureTemplate.StructureBlockInfo mutationTarget = expected.stream()
                .filter(candidate -> !candidate.f_74675_().equals(preservationSite.f_74675_()))
                .filter(candidate -> new ChunkPos(candidate.f_74675_()).equals(new ChunkPos(preservationSite.f_74675_())))
                .findFirst().orElseThrow();
        // Captured before the service runs so that any partial write inside the conflicted slice
        // shows up as a change.
        BlockState preservedNeighbor = level.m_8055_(mutationTarget.f_74675_());

        LegacyTraderEnclosureMigrationService service = new LegacyTraderEnclosureMigrationService();
        // A first registration of an unmigrated city must come back PENDING; the tick that follows
        // is what tries to write the slices.
        GtAssert.assertValueEqual(helper, service.registerStartCity(level, result, catalog, false),
                LegacyTraderEnclosureMigrationService.RegistrationResult.PENDING, "legacy migration enrollment");
        service.onServerTick(level.m_7654_());
        LegacyPartMigrationState conflictState = index.legacyPartMigration(descriptor.key()).orElseThrow();
        GtAssert.assertValueEqual(helper, conflictState.status(), LegacyPartMigrationStatus.PENDING_CONFLICT,
                "one player block must stop its entire exact slice");
        GtAssert.assertValueEqual(helper, level.m_8055_(preservationSite.f_74675_()), playerDoor,
                "conflicting player block must be preserved");
        GtAssert.assertValueEqual(helper, level.m_8055_(mutationTarget.f_74675_()), preservedNeighbor,
                "a conflicted slice must not be partially written");
        // The trader reconcile must get past the materialization wait even while a perimeter slice
        // is held in conflict.
        helper.m_246336_(new TraderLifecycleService().reconcileNow(level, settlementId)
                        != TraderLifecycleService.ReconcileResult.WAITING_FOR_MATERIALIZATION,
                "a preserved perimeter edit must not permanently gate the trader core");
        // Clears the conflict by replacing the player block with one of the states used in stale
        // seeding, chosen by the same layer split as the site.
        SrvPort.setBlockStateSkipAllSideEffects(
                playerTargetChunk, preservationSite.f_74675_(),
                northOrEast ? Blocks.f_49992_.m_49966_() : Blocks.f_50016_.m_49966_());
        // The chunk-load notification for the formerly conflicted chunk comes before the tick, and
        // after that tick the state must read MIGRATED.
        service.onChunkLoad(level, new ChunkPos(preservationSite.f_74675_()));
        service.onServerTick(level.m_7654_());

        LegacyPartMigrationState completed = index.legacyPartMigration(descriptor.key()).orElseThrow();
        GtAssert.assertValueEqual(helper, completed.status(), LegacyPartMigrationStatus.MIGRATED,
                "all exact slices must complete after the conflict is removed");
        GtAssert.assertValueEqual(helper, completed.completedChunkSlices(), completed.expectedChunkSlices(),
                "migration receipt must cover every exact slice");
        // Compares each world state with the template's rotated state, so a rotation error on any
        // directional block drops the count below 508.
        GtAssert.assertValueEqual(helper, expected.stream().filter(info -> level.m_8055_(info.f_74675_())
                .equals(info.f_74676_())).count(), 508L,
                "all runtime-rotated block states must match the template exactly");
        GtAssert.assertValueEqual(helper, expected.stream().filter(info -> info.f_74676_()
                .m_60713_(Blocks.f_50440_)).count(), 172L, "grass count");
        Block netting = requiredBlock("doomsday_decoration:ironnetting");
        Block door2 = requiredBlock("doomsday_decoration:door_2");
        GtAssert.assertValueEqual(helper, expected.stream().filter(info -> info.f_74676_()
                .m_60713_(netting)).count(), 316L, "ironnetting count");
        GtAssert.assertValueEqual(helper, expected.stream().filter(info -> info.f_74676_()
                .m_60713_(door2)).count(), 20L, "door count");

        // A second registration after completion must report ALREADY_MIGRATED instead of enrolling
        // again.
        GtAssert.assertValueEqual(helper, service.registerStartCity(level, result, catalog, false),
                LegacyTraderEnclosureMigrationService.RegistrationResult.ALREADY_MIGRATED,
                "completed migration replay");
        service.onChunkLoad(level, new ChunkPos(preservationSite.f_74675_()));
        service.onServerTick(level.m_7654_());
        // Record equality with the earlier receipt shows the replayed chunk load and tick changed
        // neither the status nor the slice sets.
        GtAssert.assertValueEqual(helper, index.legacyPartMigration(descriptor.key()).orElseThrow(), completed,
                "completed receipt must remain unchanged on replay");
        // Called only after every check has passed.
        service.onLevelUnload(level);
    }

    /**
     * Resolves the world positions and rotated states the migration should produce, using the same
     * template, rotation, mirror and seed as the placement.
     */
    private static List<StructureTemplate.StructureBlockInfo> expectedStates(ServerLevel level,
                                                                           StructurePlacement placement) {
        var template = StructureTemplateCache.get().find(level.m_215082_(), placement.templateId()).orElseThrow();
        Block netting = requiredBlock("doomsday_decoration:ironnetting");
        Block door = requiredBlock("doomsday_decoration:door_2");
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .m_74379_(placement.rotation()).m_74377_(Mirror.NONE)
                .m_230324_(RandomSource.m_216335_(placement.placementSeed()));
        ArrayList<StructureTemplate.StructureBlockInfo> result = new ArrayList<>();
        // Each call keeps only positions holding the given block, so the result covers just the
        // three block types the test counts.
        result.addAll(template.m_230335_(placement.origin(), settings, Blocks.f_50440_, true));
        result.addAll(template.m_230335_(placement.origin(), settings, netting, true));
        result.addAll(template.m_230335_(placement.origin(), settings, door, true));
        // Sorting by the packed long of each position gives a stable order, which the first-match
        // choices in execute depend on.
        result.sort(Comparator.comparingLong(state -> state.f_74675_().m_121878_()));
        // Returns an unmodifiable copy.
        return List.copyOf(result);
    }

    /**
     * Each rotation places its asset origin at a different corner of the test area, offset 43
     * blocks on x, z or both; NORTH uses the zero position.
     */
    private static BlockPos relativeAssetOrigin(Geometry.QuarterRotation rotation) {
        return switch (rotation) {
            case NORTH -> BlockPos.f_121853_;
            case EAST -> new BlockPos(43, 0, 0);
            case SOUTH -> new BlockPos(43, 0, 43);
            case WEST -> new BlockPos(0, 0, 43);
        };
    }

    /**
     * WEST maps to a counterclockwise quarter turn, which is the same as three clockwise quarter
     * turns.
     */
    private static Rotation minecraftRotation(Geometry.QuarterRotation rotation) {
        return switch (rotation) {
            case NORTH -> Rotation.NONE;
            case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
        };
    }

    /**
     * Fails with an IllegalStateException naming the id when the block is not registered, so a
     * missing decoration block is reported through run's catch.
     */
    private static Block requiredBlock(String id) {
        ResourceLocation resource = ResourceLocation.parse(id);
        return BuiltInRegistries.f_256975_.m_6612_(resource).orElseThrow(
                () -> new IllegalStateException("missing required optional GameTest block " + resource));
    }
}
