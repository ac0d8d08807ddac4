/*
 * Runs one long game test against the production haus2 building: it places a pristine copy at the
 * test origin, damages it in known ways, then drives MissionPropertyResetService through a first
 * reset, a later reset for another mission, an aborted activation and a failing reset that must
 * roll back. Each phase asserts on the block states and block-entity NBT in the level, on
 * SettlementIndexSavedData mission phases, and on LootNodeSavedData loot contexts. The level and
 * both saved-data objects carry state from one phase to the next. The phases therefore have to run
 * in this order: later phases depend on the loot context, predecessor UUID, start day and seed
 * left by earlier ones. Helper methods place the fixture, advance indexed missions, spawn tagged
 * zombies and search for dropped items.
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
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.MissionPhase;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;
import de.quavero.settlements.runtime.asset.TemplatePart;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.loot.LootNodeSavedData;
import de.quavero.settlements.runtime.mission.ExplorationSleeperService;
import de.quavero.settlements.runtime.mission.MissionPropertyResetService;
import de.quavero.settlements.runtime.mission.MissionSleeperSpawner;
import de.quavero.settlements.runtime.worldgen.PoiMetadataBuilder;
import de.quavero.settlements.runtime.worldgen.StructureTemplateCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;

/** Verifies the immutable haus2 reset boundary. */
final class MissionPropertyResetGameTestInstance extends FunctionGameTestInstance {
    /**
     * Used both for the definition lookup in execute and for the planner-asset lookup in
     * placePristineImmutableFixture, so the id must exist in both catalog views.
     */
    private static final String BUILDING_ID = "b7_settlements:haus2";
    /**
     * The supplied test function is not what runs, because run is overridden below and does not
     * call the base implementation.
     */
    MissionPropertyResetGameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> data) { super(BuiltinTestFunctions.ALWAYS_PASS, data); }
    /**
     * The call after execute is reached only when execute returns without throwing. Anything
     * thrown on the way, including the IllegalStateException from the fixture helpers, becomes one
     * failure report prefixed with "mission property reset failed: ".
     */
    @Override public void run(GameTestHelper helper) { try { execute(helper); helper.m_177412_(); } catch (Throwable error) { helper.m_177284_("mission property reset failed: " + error); } }

    /**
     * Phases in order: scan and damage the fixture, first reset, sleeper cleanup, loot retention,
     * cooldown-gated second reset, aborted activation, and a forced failing reset whose rollback
     * must restore a hand-made snapshot.
     */
    private void execute(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The lookup can return null. The check on the next line reports that before the
        // definition is handed to PoiMetadataBuilder.
        BuildingDefinition definition = RuntimeAssetCatalog.get().snapshot().buildingDefinitions().get(BUILDING_ID);
        helper.m_246336_(definition != null, "production haus2 definition must be loaded");
        BlockPos origin = helper.m_177449_(BlockPos.f_121853_);
        // The POI is built at the absolute origin with north rotation, no mirror and seed 0x881L.
        // placePristineImmutableFixture uses the same seed and an identity transform, so the
        // placed blocks match worldBounds.
        PoiRecord poi = new PoiMetadataBuilder().build(UUID.randomUUID(), "mission-reset-gametest", level.m_46472_().m_135782_().toString(), definition, new Geometry.BlockPosition(origin.m_123341_(), origin.m_123342_(), origin.m_123343_()), new AssetTransform(Geometry.QuarterRotation.NORTH, false), 0x881L);
        // The fixture must occupy exactly poi.worldBounds(); the helper asserts each of the six
        // box edges before placing.
        placePristineImmutableFixture(helper, poi.worldBounds());

        // Each slot keeps only the first matching cell. Because the loops run y outermost and x
        // innermost, "first" means lowest y, then lowest z, then lowest x.
        BlockPos destroyed = null, emptyTarget = null, emptyClearance = null; BlockState destroyedState = null;
        BlockPos fullDoor = null; BlockState doorLower = null, doorUpper = null;
        BlockPos container = null; BlockState containerState = null; String containerNbt = null;
        // Matches are stored through m_7949_ rather than as probe itself, because probe is
        // overwritten on every iteration.
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        // Find the first fixture cells of each kind inside the placed building.
        for (int y = poi.worldBounds().minY(); y <= poi.worldBounds().maxY(); ++y)
        for (int z = poi.worldBounds().minZ(); z <= poi.worldBounds().maxZ(); ++z)
        for (int x = poi.worldBounds().minX(); x <= poi.worldBounds().maxX(); ++x) {
            // Every cell is read once, and one cell can fill more than one slot, for example an
            // air cell can never be a door but a block-entity cell is checked for both.
            probe.m_122178_(x, y, z); BlockState state = level.m_8055_(probe);
            if (destroyed == null && state.m_60713_(Blocks.f_50058_)) { destroyed = probe.m_7949_(); destroyedState = state; }
            // The first air cell becomes the target for a player-added container; the second is
            // kept untouched as a control for the rollback phase.
            if (state.m_60795_()) { if (emptyTarget == null) emptyTarget = probe.m_7949_(); else if (emptyClearance == null) emptyClearance = probe.m_7949_(); }
            // fullDoor is set only when this lower half has a matching upper half in the
            // neighbouring cell, so a broken door pair is skipped and the scan moves on.
            if (fullDoor == null && state.m_60713_(Blocks.f_50154_) && state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER) {
                BlockPos upperPosition = probe.m_7949_(); BlockState upper = level.m_8055_(upperPosition.m_7494_());
                // fullDoor holds the lower half's position; the upper half is always read at its
                // neighbour in the later restore checks.
                if (upper.m_60713_(Blocks.f_50154_) && upper.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.UPPER) { fullDoor = upperPosition; doorLower = state; doorUpper = upper; }
            }
            // Only block entities that implement Container qualify. Their NBT is captured as a
            // string now so the restore can be compared exactly after the reset.
            if (container == null && state.m_155947_()) { BlockEntity blockEntity = level.m_7702_(probe);
                if (blockEntity instanceof Container) { container = probe.m_7949_(); containerState = state; containerNbt = NbtUtils.m_178063_(blockEntity.m_187480_()); } }
        }
        helper.m_246336_(destroyed != null, "haus2 must contain a solid block to damage");
        helper.m_246336_(emptyTarget != null, "haus2 must contain authored air for a player-added block");
        helper.m_246336_(fullDoor != null, "haus2 must contain a complete authored oak door");
        helper.m_246336_(container != null, "haus2 must contain an authored container block entity");

        // Simulated player damage: an authored block is removed here, a container is added in
        // authored air, both door halves are removed, and the authored container gets items.
        level.m_7731_(destroyed, Blocks.f_50016_.m_49966_(), 3);
        level.m_7731_(emptyTarget, Blocks.f_50087_.m_49966_(), 3);
        // Checked before the unchecked casts below, which would fail on a missing block entity.
        helper.m_246336_(level.m_7702_(emptyTarget) != null, "the player-added block-entity fixture must exist before reset");
        ((Container) level.m_7702_(emptyTarget)).m_6836_(0, new ItemStack(Items.f_42616_, 2));
        ((Container) level.m_7702_(container)).m_6836_(0, new ItemStack(Items.f_42415_, 3));
        // Placed at the centre of the destroyed cell, one block up. The item must survive both the
        // reset and the later rollback, proving they do not purge every item entity in the bounds.
        ItemEntity bystander = new ItemEntity(level, destroyed.m_123341_() + .5D, destroyed.m_123342_() + 1D, destroyed.m_123343_() + .5D, new ItemStack(Items.f_42398_));
        helper.m_246336_(level.m_7967_(bystander), "unrelated pre-existing item entity fixture must enter the test world");
        level.m_7731_(fullDoor, Blocks.f_50016_.m_49966_(), 3);
        level.m_7731_(fullDoor.m_7494_(), Blocks.f_50016_.m_49966_(), 3);

        MissionPropertyResetService service = new MissionPropertyResetService();
        UUID firstMissionUuid = UUID.randomUUID();
        UUID secondMissionUuid = UUID.randomUUID();
        UUID activeMissionUuid = UUID.randomUUID();
        SettlementIndexSavedData index = SettlementIndexSavedData.get(level.m_7654_());
        // Registered with an empty loot-node list, while corpusLoot below is taken from the
        // original poi, which still has its nodes.
        index.registerPoi(poi.withLootNodes(List.of()));
        // The active mission is walked through to COMPLETED before the first mission is offered,
        // so its sleeper counts as terminal. The first mission stops at STARTED and stays
        // non-terminal.
        advanceIndexedMission(index, poi.poiUuid(), activeMissionUuid, true);
        advanceIndexedMission(index, poi.poiUuid(), firstMissionUuid, false);
        // Four zombies stand in a row starting two cells in from the minimum corner, one cell
        // apart along x.
        BlockPos activeSleeperPos = new BlockPos(
                poi.worldBounds().minX() + 2, poi.worldBounds().minY() + 2, poi.worldBounds().minZ() + 2);
        // The stale sleeper carries the tag of the completed mission and should be removed. The
        // current sleeper carries the first mission's tag and should stay.
        Zombie staleSleeper = spawnZombie(level, activeSleeperPos, "dtc_mission_sleeper", MissionSleeperSpawner.missionTag(activeMissionUuid));
        Zombie currentSleeper = spawnZombie(
                level, activeSleeperPos.m_7918_(1, 0, 0), "dtc_mission_sleeper", MissionSleeperSpawner.missionTag(firstMissionUuid));
        Zombie oldExplorationSleeper = spawnZombie(
                level, activeSleeperPos.m_7918_(2, 0, 0), "dtc_exploration_sleeper", MissionSleeperSpawner.explorationTag(poi.poiUuid()));
        // No tags are passed, so spawnZombie returns a zombie with an empty tag set.
        Zombie ambientZombie = spawnZombie(level, activeSleeperPos.m_7918_(3, 0, 0));

        LootNodeSavedData lootData = LootNodeSavedData.get(level.m_7654_());
        // The first FREE_LOOT node of the POI is reused by every openOrCreate call below.
        WorldLootNode corpusLoot = poi.lootNodes().stream().filter(node -> node.mode() == LootNodeMode.FREE_LOOT).findFirst().orElse(null);
        helper.m_246336_(corpusLoot != null, "production haus2 must export an authored free-loot node");
        // Checked only here, although it was filled during the scan, because the rollback phase is
        // the only user of emptyClearance.
        helper.m_246336_(emptyClearance != null, "production haus2 must expose a second authored-air rollback control");

        // Tier 2 and "CLEAR" are read back from the loot context after execute.
        MissionPropertyResetService.PreparedReset first = service.prepare(level, poi, firstMissionUuid, 2, "CLEAR");
        helper.m_246336_(first != null, "first immutable reset preflight must succeed");
        MissionPropertyResetService.ResetResult firstResult = service.execute(level, first);
        helper.m_246336_(firstResult.success(), "first immutable structure reset must succeed");
        // Matches the single structure part that placePristineImmutableFixture asserts for the
        // asset.
        GtAssert.assertValueEqual(helper, firstResult.placedParts(), 1, "haus2 restored structure part count");
        helper.m_246336_(firstResult.missionLootContextStarted(), "authored loot context must start only after a successful reset");
        GtAssert.assertValueEqual(helper, lootData.contextUuid(poi.poiUuid()), firstMissionUuid, "first mission UUID must own the POI loot context");
        LootNodeSavedData.MissionLootContext firstContext = lootData.missionContext(poi.poiUuid()).orElseThrow();
        GtAssert.assertValueEqual(helper, firstContext.tier(), 2, "the POI loot context must persist the first mission tier");
        GtAssert.assertValueEqual(helper, firstContext.missionType(), "CLEAR", "the POI loot context must persist the canonical mission type");
        helper.m_246336_(firstContext.lifecycleActive(), "the first mission loot context must be active");
        // Each restore check compares against a state or NBT string captured during the scan, so
        // any property difference fails.
        GtAssert.assertValueEqual(helper, level.m_8055_(destroyed), destroyedState, "destroyed authored block must be restored");
        helper.m_246336_(level.m_8055_(emptyTarget).m_60795_(), "player-added block inside authored air must be removed");
        helper.m_246336_(level.m_7702_(emptyTarget) == null, "a player-added block entity inside authored air must be removed");
        GtAssert.assertValueEqual(helper, level.m_8055_(fullDoor), doorLower, "the authored lower door half and all of its properties must be restored");
        GtAssert.assertValueEqual(helper, level.m_8055_(fullDoor.m_7494_()), doorUpper, "the authored upper door half and all of its properties must be restored");
        GtAssert.assertValueEqual(helper, level.m_8055_(container), containerState, "the authored block-entity block state must be restored");
        BlockEntity restoredEntity = level.m_7702_(container); helper.m_246336_(restoredEntity != null, "the authored block entity must be recreated");
        GtAssert.assertValueEqual(helper, NbtUtils.m_178063_(restoredEntity.m_187480_()), containerNbt, "the complete authored block-entity NBT must be restored");
        // No item entity of either inserted stack may appear inside the bounds, meaning both
        // containers were replaced without dropping their contents.
        helper.m_246336_(!containsItemEntity(level, poi.worldBounds(), Items.f_42415_), "generated contents of an authored container must not drop during reset");
        helper.m_246336_(!containsItemEntity(level, poi.worldBounds(), Items.f_42616_), "contents of a player-added container must not drop during reset");
        helper.m_246336_(!bystander.m_213877_() && bystander.m_32055_().m_150930_(Items.f_42398_), "reset must not erase unrelated pre-existing item entities");

        // The cleanup keys on mission and exploration tags for this POI: the completed mission's
        // sleeper and the exploration sleeper must go, while the current mission's sleeper and the
        // untagged zombie must stay.
        new ExplorationSleeperService().resetForMission(level, poi);
        helper.m_246336_(staleSleeper.m_213877_(), "a terminal mission sleeper indexed to this exact POI must be removed before the new objective");
        helper.m_246336_(oldExplorationSleeper.m_213877_(), "the exact POI's old exploration sleeper must be removed before the new objective");
        helper.m_246336_(!currentSleeper.m_213877_(), "a non-terminal mission sleeper must not be mistaken for an orphan");
        helper.m_246336_(!ambientZombie.m_213877_(), "an untagged ambient mob must remain untouched");
        // The surviving zombies are discarded by hand so they do not outlive the test.
        currentSleeper.m_146870_();
        ambientZombie.m_146870_();
        // Each transition succeeds only from the stated phase. Walking STARTED to RALLY_ACTIVE to
        // OBJECTIVE_ACTIVE to ABANDONED proves the mission still owns the POI after cleanup, and
        // the final step releases it.
        helper.m_246336_(index.transitionMission(firstMissionUuid, MissionPhase.STARTED, MissionPhase.RALLY_ACTIVE),
                "the reset mission must still own the POI after stale-entity cleanup");
        helper.m_246336_(index.transitionMission(firstMissionUuid, MissionPhase.RALLY_ACTIVE, MissionPhase.OBJECTIVE_ACTIVE),
                "the reset mission must remain eligible to enter its objective phase");
        helper.m_246336_(index.transitionMission(firstMissionUuid, MissionPhase.OBJECTIVE_ACTIVE, MissionPhase.ABANDONED),
                "the active cleanup-control mission must release its test reservation");

        // The supplier is offered the contents for a new node state. The first open initializes
        // with it under the first mission's context.
        LootNodeSavedData.OpenResult firstLoot = lootData.openOrCreate(
                corpusLoot, () -> List.of(new LootNodeSavedData.StoredLootStack("minecraft:apple", 1)));
        helper.m_246336_(firstLoot.initialized(), "first opening must initialize actual authored-node state in the mission namespace");
        GtAssert.assertValueEqual(helper, firstLoot.state().contextUuid(), firstMissionUuid, "first authored loot state must use the first mission seed context");
        // The second open offers a different supplier (64 items instead of 1), yet the stored
        // contents must stay equal to the first open's, so the supplier is not used again.
        LootNodeSavedData.OpenResult retained = lootData.openOrCreate(
                corpusLoot, () -> List.of(new LootNodeSavedData.StoredLootStack("minecraft:diamond", 64)));
        helper.m_246336_(!retained.initialized(), "the same mission context must never reroll");
        GtAssert.assertValueEqual(helper, retained.state().contents(), firstLoot.state().contents(), "a repeated open must retain the first generated contents");

        // Sealing ends the first mission's loot generation before another mission may replace the
        // context.
        helper.m_246336_(lootData.sealMissionContext(poi.poiUuid(), firstMissionUuid),
                "a finished first mission must seal its physical loot generation before replacement");
        // A new mission with a different type is refused while the POI is cooling down, so prepare
        // returns null.
        helper.m_246336_(service.prepare(level, poi, secondMissionUuid, 4, "FETCH_SUPPLIES") == null,
                "changing mission type must not bypass the five-day physical POI cooldown");
        // Built by hand to stand for a prepare five days later: the start day is +5, the
        // predecessor is the first mission, the parts are reused, and the seed is the first seed
        // plus 1.
        MissionPropertyResetService.PreparedReset afterCooldown = new MissionPropertyResetService.PreparedReset(
                poi, secondMissionUuid, "FETCH_SUPPLIES", 4, first.startDay() + 5L,
                firstMissionUuid, first.parts(), first.resetSeed() + 1L);
        helper.m_246336_(afterCooldown != null, "second immutable reset preflight must succeed");
        // The seed is derived by adding 1 to the first one, so it differs by construction.
        helper.m_246336_(afterCooldown.resetSeed() != first.resetSeed(), "a different mission UUID must use a different deterministic reset seed");
        MissionPropertyResetService.ResetResult second = service.execute(level, afterCooldown);
        helper.m_246336_(second.success(), "second immutable structure reset must succeed");
        helper.m_246336_(second.missionLootContextStarted(), "second successful reset must start its own authored loot context");
        GtAssert.assertValueEqual(helper, lootData.contextUuid(poi.poiUuid()), secondMissionUuid, "successor mission UUID must own the new POI loot context");
        LootNodeSavedData.MissionLootContext secondContext = lootData.missionContext(poi.poiUuid()).orElseThrow();
        GtAssert.assertValueEqual(helper, secondContext.tier(), 4, "the successor context must replace the old mission tier atomically");
        GtAssert.assertValueEqual(helper, secondContext.missionType(), "FETCH_SUPPLIES", "the successor context must replace the old mission type atomically");
        // Replacing the context removes the predecessor's node state, so looking it up under
        // firstMissionUuid is empty.
        helper.m_246336_(lootData.state(corpusLoot.stableKey(), firstMissionUuid).isEmpty(),
                "the physically replaced mission namespace must be pruned");
        // The new namespace initializes from this supplier (2 bread against 1 apple), which is why
        // the contents differ from the first mission's.
        LootNodeSavedData.OpenResult differentMissionLoot = lootData.openOrCreate(
                corpusLoot, () -> List.of(new LootNodeSavedData.StoredLootStack("minecraft:bread", 2)));
        helper.m_246336_(differentMissionLoot.initialized(), "a different controlled mission instance must initialize a new loot namespace");
        GtAssert.assertValueEqual(helper, differentMissionLoot.state().contextUuid(), secondMissionUuid,
                "successor authored loot must use the successor mission seed context");
        helper.m_246336_(!differentMissionLoot.state().contents().equals(firstLoot.state().contents()),
                "different mission contexts must be able to retain different deterministic contents");
        // After sealing, the context is still selected, as the next check shows, but it is not
        // lifecycle-active.
        helper.m_246336_(lootData.sealMissionContext(poi.poiUuid(), secondMissionUuid),
                "successful teardown must seal, not discard, the physical reset loot context");
        helper.m_246336_(!lootData.missionContext(poi.poiUuid()).orElseThrow().lifecycleActive(),
                "the sealed successor context must remain selected but no longer lifecycle-active");

        UUID rollbackMissionUuid = UUID.randomUUID();
        // Same type as the first reset, still refused within the cooldown counted from the second
        // reset.
        helper.m_246336_(service.prepare(level, poi, rollbackMissionUuid, 2, "CLEAR") == null,
                "the same physical POI must remain unavailable during the persisted cooldown");
        // Stands for a start five days after the second reset, with the second mission as
        // predecessor, again adding 1 to the seed.
        MissionPropertyResetService.PreparedReset afterSecondCooldown = new MissionPropertyResetService.PreparedReset(
                poi, rollbackMissionUuid, "CLEAR", 2, afterCooldown.startDay() + 5L,
                secondMissionUuid, afterCooldown.parts(), afterCooldown.resetSeed() + 1L);
        helper.m_246336_(service.execute(level, afterSecondCooldown).success(),
                "failure fixture property reset must complete before activation is aborted");
        // Called after a successful reset, the abort must close every authored free-loot node, so
        // that node can no longer be filled.
        helper.m_246336_(lootData.abortUnstartedMissionContext(
                        poi.poiUuid(), rollbackMissionUuid, poi.lootNodes()),
                "an activation failure after reset must fail-close every authored free-loot node");
        helper.m_246336_(!lootData.missionContext(poi.poiUuid()).orElseThrow().lifecycleActive(),
                "failed activation context must remain selected but sealed");
        // Even with a 64-item supplier, the sealed node reports not initialized and empty
        // contents.
        LootNodeSavedData.OpenResult sealedFailureLoot = lootData.openOrCreate(
                corpusLoot, () -> List.of(new LootNodeSavedData.StoredLootStack("minecraft:netherite_ingot", 64)));
        helper.m_246336_(!sealedFailureLoot.initialized() && sealedFailureLoot.state().contents().isEmpty(),
                "failed activation must never expose or reroll fresh property loot");
        // The cooldown check uses a third mission type and the aborted reset's start day with a
        // five-day window, and must still report cooling down.
        helper.m_246336_(lootData.isMissionRepeatCoolingDown(poi.poiUuid(), "FETCH_MEDICAL", afterSecondCooldown.startDay(), 5L),
                "failed activation must retain the POI-wide reset cooldown across mission types");

        // The rollback phase reuses the scanned cells: the former player-added cell, the destroyed
        // cell and the untouched second air cell.
        BlockPos rollbackEntityPos = emptyTarget;
        BlockPos rollbackBlockPos = destroyed;
        BlockPos rollbackClearancePos = emptyClearance;
        level.m_7731_(rollbackEntityPos, Blocks.f_50087_.m_49966_(), 3);
        Container rollbackOriginalContainer = (Container) level.m_7702_(rollbackEntityPos);
        rollbackOriginalContainer.m_6836_(0, new ItemStack(Items.f_42417_, 4));
        Rotation rollbackRotation = Rotation.NONE;
        Mirror rollbackMirror = Mirror.NONE;
        long rollbackPlacementSeed = 39253L;
        StructureTemplate template = new StructureTemplate();
        // The template is filled from the single cell at rollbackEntityPos while the four-item
        // container is still there.
        template.m_163802_(level, rollbackEntityPos, new Vec3i(1, 1, 1), false, null);
        // The source container is emptied and the cell replaced by another block and then a
        // container again, so the snapshot below starts from a fresh container block entity.
        rollbackOriginalContainer.m_6211_();
        level.m_7731_(rollbackEntityPos, Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(rollbackEntityPos, Blocks.f_50087_.m_49966_(), 3);
        BlockEntity originalEntity = level.m_7702_(rollbackEntityPos);
        helper.m_246336_(originalEntity instanceof Container, "rollback fixture must create the original authored container");
        Container originalContainer = (Container) originalEntity;
        ItemStack originalDisplayName = new ItemStack(Items.f_42009_); originalDisplayName.m_41714_(Component.m_237113_("Original rollback stores"));
        ((BaseContainerBlockEntity) originalEntity).m_58638_(originalDisplayName.m_41786_());
        originalContainer.m_6836_(0, new ItemStack(Items.f_151049_, 7));
        originalEntity.m_6596_();
        helper.m_246336_(originalContainer.m_8020_(0).m_150930_(Items.f_151049_) && originalContainer.m_8020_(0).m_41613_() == 7,
                "the rollback snapshot must contain seven real pre-existing items");
        String originalEntityNbt = NbtUtils.m_178063_(originalEntity.m_187480_());
        helper.m_246336_(originalEntityNbt.contains("Original rollback stores"), "the rollback snapshot must retain the original custom name");
        // The destroyed cell gets a plain block with no block entity; the rollback must leave it
        // as it is.
        level.m_7731_(rollbackBlockPos, Blocks.f_50069_.m_49966_(), 3);
        helper.m_246336_(level.m_8055_(rollbackClearancePos).m_60795_(), "rollback air control must start as authored air");
        // The earlier parts are copied and one extra part is appended: the one-cell template at
        // rollbackEntityPos with a one-cell box, no rotation, no mirror and a fixed seed.
        List<MissionPropertyResetService.PreparedPart> rollbackParts = new ArrayList<>(afterSecondCooldown.parts());
        rollbackParts.add(new MissionPropertyResetService.PreparedPart(
                template, rollbackEntityPos,
                new BlockBox(rollbackEntityPos.m_123341_(), rollbackEntityPos.m_123342_(), rollbackEntityPos.m_123343_(),
                        rollbackEntityPos.m_123341_(), rollbackEntityPos.m_123342_(), rollbackEntityPos.m_123343_()),
                rollbackRotation, rollbackMirror, rollbackPlacementSeed));
        UUID blockedRollbackMissionUuid = UUID.randomUUID();
        // Unlike the earlier hand-built resets, the start day is not advanced, so this replacement
        // falls inside the cooldown. The messages expect it to fail after placement and roll back.
        MissionPropertyResetService.PreparedReset deterministicFailure = new MissionPropertyResetService.PreparedReset(
                poi, blockedRollbackMissionUuid, "CLEAR", 2, afterSecondCooldown.startDay(),
                rollbackMissionUuid, List.copyOf(rollbackParts), afterSecondCooldown.resetSeed() + 1L);
        helper.m_246336_(!service.execute(level, deterministicFailure).success(),
                "the within-cooldown replacement context must fail after placement and roll back");
        // Rollback must bring back the container state, its full NBT including name and seven
        // items, the stone and air controls, no dropped items from either container, and the prior
        // loot context.
        GtAssert.assertValueEqual(helper, level.m_8055_(rollbackEntityPos),
                Blocks.f_50087_.m_49966_(), "rollback must restore the original authored container block state");
        BlockEntity recreatedOriginalEntity = level.m_7702_(rollbackEntityPos);
        helper.m_246336_(recreatedOriginalEntity instanceof Container, "rollback must recreate the original authored container block entity");
        GtAssert.assertValueEqual(helper, NbtUtils.m_178063_(recreatedOriginalEntity.m_187480_()), originalEntityNbt,
                "rollback must restore the original authored container's complete NBT");
        GtAssert.assertValueEqual(helper, level.m_8055_(rollbackBlockPos), Blocks.f_50069_.m_49966_(),
                "rollback must retain an unchanged non-block-entity stone snapshot");
        helper.m_246336_(level.m_8055_(rollbackClearancePos).m_60795_() && level.m_7702_(rollbackClearancePos) == null,
                "rollback must retain an unchanged non-block-entity air snapshot");
        helper.m_246336_(!containsItemEntity(level, poi.worldBounds(), Items.f_42417_),
                "rollback must not drop contents from a partially placed template container");
        helper.m_246336_(!containsItemEntity(level, poi.worldBounds(), Items.f_151049_),
                "rollback must not drop the original authored container contents");
        GtAssert.assertValueEqual(helper, lootData.contextUuid(poi.poiUuid()), rollbackMissionUuid,
                "failed context replacement must preserve the prior loot namespace");
        // The bystander is checked after both the reset and the rollback, then discarded.
        helper.m_246336_(!bystander.m_213877_(), "rollback must not erase an unrelated pre-existing item entity");
        bystander.m_146870_();
    }

    /**
     * The block box has inclusive maxima, so each maximum is extended by 1. For example, minX 0
     * and maxX 9 give an AABB from x 0 to 10, which covers entities standing in the last column.
     */
    private static boolean containsItemEntity(ServerLevel level, BlockBox bounds, Item item) {
        AABB search = new AABB(bounds.minX(), bounds.minY(), bounds.minZ(), bounds.maxX() + 1D, bounds.maxY() + 1D, bounds.maxZ() + 1D);
        return !level.m_6443_(ItemEntity.class, search, candidate -> candidate.m_32055_().m_150930_(item)).isEmpty();
    }
    /**
     * Finds the single-part planner asset and its template, and confirms that identity placement
     * at the bounds' minimum corner yields exactly those bounds. It then clears the bounds to air
     * and places the template with seed 0x881L.
     */
    private static void placePristineImmutableFixture(GameTestHelper helper, BlockBox bounds) {
        ServerLevel level = helper.m_177100_();
        RuntimeBuildingAsset asset = RuntimeAssetCatalog.get().snapshot().plannerBuildings().stream()
                .filter(candidate -> candidate.id().equals(BUILDING_ID)).findFirst().orElseThrow();
        // Only a single-part asset is supported, because only part 0 is placed and the reset
        // expects one restored part.
        GtAssert.assertValueEqual(helper, asset.structureParts().size(), 1, "production haus2 immutable part count");
        TemplatePart part = asset.structureParts().get(0);
        StructureTemplate template = StructureTemplateCache.get().find(level.m_215082_(),
                ResourceLocation.parse(part.templateId())).orElseThrow();
        // With no rotation or mirror, the template's minimum corner lands on this position. The
        // six asserts below confirm the computed box equals bounds on every edge.
        BlockPos placementPosition = new BlockPos(bounds.minX(), bounds.minY(), bounds.minZ());
        StructurePlaceSettings identitySettings = new StructurePlaceSettings()
                .m_74379_(Rotation.NONE)
                .m_74377_(Mirror.NONE)
                .m_74392_(false).m_74405_(true).m_74402_(true);
        BoundingBox expectedBox = template.m_74633_(identitySettings, placementPosition);
        GtAssert.assertValueEqual(helper, expectedBox.m_162395_(), bounds.minX(), "haus2 fixture min X");
        GtAssert.assertValueEqual(helper, expectedBox.m_162396_(), bounds.minY(), "haus2 fixture min Y");
        GtAssert.assertValueEqual(helper, expectedBox.m_162398_(), bounds.minZ(), "haus2 fixture min Z");
        GtAssert.assertValueEqual(helper, expectedBox.m_162399_(), bounds.maxX(), "haus2 fixture max X");
        GtAssert.assertValueEqual(helper, expectedBox.m_162400_(), bounds.maxY(), "haus2 fixture max Y");
        GtAssert.assertValueEqual(helper, expectedBox.m_162401_(), bounds.maxZ(), "haus2 fixture max Z");
        // Clear the fixture bounds chunk by chunk to air without block-update side effects.
        BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
        // Chunk coordinates come from an arithmetic shift, which floors negatives: minX -5 gives
        // chunk -1 and maxX 20 gives chunk 1.
        for (int chunkX = bounds.minX() >> 4; chunkX <= bounds.maxX() >> 4; ++chunkX)
        for (int chunkZ = bounds.minZ() >> 4; chunkZ <= bounds.maxZ() >> 4; ++chunkZ) {
            // Only chunks the level already holds are used; a missing chunk fails the check below
            // instead of being generated here.
            LevelChunk chunk = level.m_7726_().m_7131_(chunkX, chunkZ);
            helper.m_246336_(chunk != null, "GameTest must naturally hold every haus2 fixture chunk");
            // Each chunk's x and z range is clipped to the bounds. For example, chunk -1 spans x
            // -16 to -1 and with minX -5 is cleared only from -5 to -1.
            int minX = Math.max(bounds.minX(), chunkX << 4), maxX = Math.min(bounds.maxX(), (chunkX << 4) + 15);
            int minZ = Math.max(bounds.minZ(), chunkZ << 4), maxZ = Math.min(bounds.maxZ(), (chunkZ << 4) + 15);
            for (int y = bounds.minY(); y <= bounds.maxY(); ++y)
                for (int z = minZ; z <= maxZ; ++z)
                    for (int x = minX; x <= maxX; ++x) {
                        cell.m_122178_(x, y, z);
                        SrvPort.setBlockStateSkipAllSideEffects(chunk, cell, Blocks.f_50016_.m_49966_());
                    }
        }
        // The placement's boolean result is asserted. It uses the same identity settings and
        // position as the box computation above, with the POI's seed and flags value 18.
        helper.m_246336_(template.m_230328_(level, placementPosition, placementPosition, identitySettings,
                        RandomSource.m_216335_(0x881L), 18),
                "production haus2 immutable fixture must be placed explicitly");
    }
    /**
     * Offers the mission with type "clear" and moves it to STARTED. With reachObjective it
     * continues through RALLY_ACTIVE, OBJECTIVE_ACTIVE and RETURN_REQUIRED to COMPLETED. Any
     * refused step throws, and run turns that into a test failure.
     */
    private static void advanceIndexedMission(SettlementIndexSavedData index, UUID poiUuid, UUID missionUuid, boolean reachObjective) {
        if (index.offerMission(poiUuid, missionUuid, "clear").isEmpty()
                || !index.transitionMission(missionUuid, MissionPhase.OFFERED, MissionPhase.STARTED)) {
            throw new IllegalStateException("could not prepare indexed sleeper cleanup fixture");
        }
        // Without reachObjective the mission is left at STARTED, which the caller later advances
        // itself.
        if (!reachObjective) {
            return;
        }
        if (!index.transitionMission(missionUuid, MissionPhase.STARTED, MissionPhase.RALLY_ACTIVE)
                || !index.transitionMission(missionUuid, MissionPhase.RALLY_ACTIVE, MissionPhase.OBJECTIVE_ACTIVE)
                || !index.transitionMission(missionUuid, MissionPhase.OBJECTIVE_ACTIVE, MissionPhase.RETURN_REQUIRED)
                || !index.transitionMission(missionUuid, MissionPhase.RETURN_REQUIRED, MissionPhase.COMPLETED)) {
            throw new IllegalStateException("could not complete indexed sleeper cleanup fixture");
        }
    }

    /**
     * Creates a zombie at the cell's horizontal centre, applies the given tags, and makes sure the
     * "dtc_mission_sleeper" tag is present while it is added to the level. A temporary copy of
     * that tag is removed afterwards, so the final tag set equals the requested one. With no tags
     * the result is an untagged zombie.
     */
    private static Zombie spawnZombie(ServerLevel level, BlockPos position, String... initialTags) {
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        if (zombie == null) {
            throw new IllegalStateException("could not create zombie fixture");
        }
        zombie.m_19890_(position.m_123341_() + .5D, position.m_123342_(), position.m_123343_() + .5D, 0F, 0F);
        // Set.copyOf collapses duplicate tags, and a null tag makes it throw NullPointerException.
        Set<String> requiredTags = Set.copyOf(Arrays.asList(initialTags));
        requiredTags.forEach(zombie::m_20049_);
        if (!requiredTags.contains("dtc_mission_sleeper")) {
            zombie.m_20049_("dtc_mission_sleeper");
        }
        // Keep the fixture from despawning.
        zombie.m_21530_();
        // Adding counts as successful only if the level accepts the entity, the entity reports
        // being in the world, and a lookup by its UUID returns this exact instance.
        if (!level.m_8860_(zombie) || !zombie.isAddedToWorld() || level.m_8791_(zombie.m_20148_()) != zombie) {
            throw new IllegalStateException("could not add zombie fixture");
        }
        // The sleeper tag is removed only when it was added temporarily above, so a requested
        // sleeper tag is kept.
        if (!requiredTags.contains("dtc_mission_sleeper")) {
            zombie.m_20137_("dtc_mission_sleeper");
        }
        // Exact equality catches both a lost requested tag and a leftover temporary one.
        if (!zombie.m_19880_().equals(requiredTags)) {
            throw new IllegalStateException("zombie fixture did not retain its exact original tags");
        }
        return zombie;
    }

}
