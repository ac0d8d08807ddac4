/*
 * Checks, inside a running server level, that the loot-node interaction service accepts or rejects
 * right-clicks on indexed loot blocks and that break and place events leave persisted empty
 * tombstones. execute builds its fixtures in order, then runs the scenarios against the same
 * shared state: a crate and a two-block vehicle are placed, deterministic nodes are chosen, and
 * the POI is registered in the settlement index. The single player, the service instance and the
 * LootNodeSavedData carry state from one scenario to the next, so the order of the steps matters.
 * The final step re-decodes the saved data to confirm that the tombstones persist.
 */
package de.quavero.settlements.runtime.loot;

import com.mojang.authlib.GameProfile;

import de.calsator.world.port211.gametest.BuiltinTestFunctions;
import de.calsator.world.port211.gametest.FunctionGameTestInstance;
import de.calsator.world.port211.gametest.GtAssert;
import de.calsator.world.port211.gametest.TestData;
import de.calsator.world.port211.gametest.TestEnvironmentDefinition;
import de.quavero.settlements.common.model.LootGroupingRule;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.LootNodeLookup;
import de.quavero.settlements.runtime.loot.DeterministicLootGenerator.LootStack;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldInteractionBox;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.economy.MissionRewardService;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

import org.jspecify.annotations.Nullable;

/** Integrates indexed interaction validation, block mutation handling, breaking and persistence. */
public final class LootNodeInteractionMutationGameTestInstance extends FunctionGameTestInstance {
    /**
     * Registry id of the single-block crate and group id of the vehicle pair; both must exist in
     * the loaded profile catalog, or execute throws.
     */
    private static final String SINGLE_BLOCK_ID = "doomsday_decoration:acrate_2", VEHICLE_GROUP_ID = "black_pickup";

    /**
     * The test body lives in the overridden run; the superclass receives only the ALWAYS_PASS
     * function together with the test data.
     */
    public LootNodeInteractionMutationGameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> data) {
        super(BuiltinTestFunctions.ALWAYS_PASS, data);
    }

    @Override
    public void run(GameTestHelper helper) {
        try {
            // m_177412_ is reached only when execute returns normally; any exception skips it.
            execute(helper);
            helper.m_177412_();
        } catch (Throwable exception) {
            // Every Throwable, including the NoSuchElementException from a missing group or an
            // ArithmeticException from worldBox, is turned into one helper message that embeds the
            // exception text.
            helper.m_177284_("loot interaction/mutation integration failed: " + exception);
        }
    }

    private void execute(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        LootObjectProfileCatalog.Snapshot snapshot = LootObjectProfileCatalog.get().snapshot();
        LootDataSnapshot lootData = LootDataCatalog.get().snapshot();
        // A generation of zero or less means the catalog snapshot was never filled, so no later
        // step could find profiles or loot tables.
        helper.m_246336_(snapshot.generation() > 0L, "validated loot-object profiles must be loaded");
        helper.m_246336_(lootData.generation() > 0L, "validated loot data must be loaded");
        LootObjectProfileCatalog.ObjectProfile crateProfile = snapshot.objects().get(SINGLE_BLOCK_ID);
        helper.m_246336_(crateProfile != null, "full modpack must contain the reviewed single-block profile");
        Block crateBlock = block(SINGLE_BLOCK_ID);
        LootObjectProfileCatalog.VehicleGroup group = snapshot.vehicleGroups().stream()
                .filter(candidate -> candidate.groupId().equals(VEHICLE_GROUP_ID)).findFirst().orElseThrow();
        Block vehiclePrimaryBlock = block(group.primaryRegistryId());
        Block vehicleSecondaryBlock = block(group.secondaryRegistryId());
        // Both vehicle parts must carry the facing property, because the filled states below set
        // it, and setting it on a block without the property would fail.
        helper.m_246336_(vehiclePrimaryBlock.m_49966_().m_61138_(BlockStateProperties.f_61374_),
                "reviewed vehicle primary must expose horizontal facing");
        helper.m_246336_(vehicleSecondaryBlock.m_49966_().m_61138_(BlockStateProperties.f_61374_),
                "reviewed vehicle secondary must expose horizontal facing");

        BlockPos crate = helper.m_177449_(new BlockPos(5, 2, 5));
        BlockPos vehiclePrimary = helper.m_177449_(new BlockPos(16, 2, 10));
        Direction facing = Direction.EAST;
        // The secondary lies group.distanceBlocks() steps from the primary along
        // facing.m_122424_(), and it is oriented by that same direction while the primary uses
        // facing.
        BlockPos vehicleSecondary = vehiclePrimary.m_5484_(facing.m_122424_(), group.distanceBlocks());
        BlockState crateFilled = crateBlock.m_49966_();
        BlockState primaryFilled = vehiclePrimaryBlock.m_49966_().m_61124_(
                BlockStateProperties.f_61374_, facing);
        BlockState secondaryFilled = vehicleSecondaryBlock.m_49966_().m_61124_(
                BlockStateProperties.f_61374_, facing.m_122424_());
        level.m_7731_(crate, crateFilled, 3);
        level.m_7731_(vehiclePrimary, primaryFilled, 3);
        level.m_7731_(vehicleSecondary, secondaryFilled, 3);

        // The nanoTime suffix makes the key differ on every run, so the derived settlement id, POI
        // id and node keys differ too; the checks that a node starts without persisted state
        // depend on this.
        String levelId = level.m_46472_().m_135782_().toString();
        String eventKey = levelId + ":" + crate + ":" + System.nanoTime();
        UUID settlementId = stableUuid("settlement", eventKey);
        UUID poiId = stableUuid("poi", eventKey);
        // The reward amount is passed into every generation attempt, so the chosen node depends on
        // it as well.
        int moneyReward = new MissionRewardService().moneyReward(
                MissionRewardService.MissionType.FETCH_SUPPLIES, 1);
        // The profile's "default" box is given in sixteenths relative to the block and is shifted
        // here into world sixteenths.
        WorldInteractionBox crateBox = worldBox(crate, crateProfile.interactionBoxes().get("default"));
        // The crate is a single part with requiredParts 0, while the vehicle below lists both
        // positions and requires 1; each search returns the first node whose generated loot is
        // non-empty.
        WorldLootNode crateNode = findNonEmptyNode(level, settlementId, poiId, levelId, crate, null, crateBox,
                LootClass.WOODEN_CRATE, "doomsday_decoration_acrate_2", LootGroupingRule.SINGLE_BLOCK, 0,
                snapshot.lootGenerationVersion(), lootData, moneyReward, eventKey);
        WorldLootNode vehicleNode = findNonEmptyNode(level, settlementId, poiId, levelId, vehiclePrimary, vehicleSecondary,
                group.worldInteractionBox(vehiclePrimary, facing), LootClass.VEHICLE, VEHICLE_GROUP_ID,
                LootGroupingRule.VEHICLE_COMPONENTS, 1, snapshot.lootGenerationVersion(), lootData,
                moneyReward, eventKey);

        helper.m_246336_(snapshot.validates(level, crateNode), "exact reviewed single block must validate in the live server level");
        helper.m_246336_(snapshot.validates(level, vehicleNode), "exact reviewed vehicle pair must validate in the live server level");
        SettlementIndexSavedData index = SettlementIndexSavedData.get(level.m_7654_());
        // One POI holds all three positions and both nodes, so the index can map each position
        // back to its node.
        index.registerPoi(poi(settlementId, poiId, levelId, List.of(crate, vehiclePrimary, vehicleSecondary),
                List.of(crateNode, vehicleNode)));
        // The primary and secondary positions are looked up separately and must yield the same
        // stableKey; otherwise breaking one part would not affect the logical node.
        GtAssert.assertValueEqual(helper, index.lootNodeAt(levelId, vehiclePrimary).orElseThrow().node().stableKey(),
                index.lootNodeAt(levelId, vehicleSecondary).orElseThrow().node().stableKey(),
                "both indexed vehicle parts must resolve to one logical node");
        LootNodeSavedData nodes = LootNodeSavedData.get(level.m_7654_());
        helper.m_246336_(nodes.state(crateNode).isEmpty(), "indexed single node must remain unpersisted before a successful open");
        helper.m_246336_(nodes.state(vehicleNode).isEmpty(), "indexed vehicle node must remain unpersisted before a successful open");

        LootNodeInteractionService events = new LootNodeInteractionService();
        // One player is reused by every scenario, so its position and its opened-menu count carry
        // over from step to step.
        CapturingPlayer player = new CapturingPlayer(level, "loot-event-security");
        place(player, crate);
        // This first raycast only confirms the fixture geometry before the crate is swapped out.
        raycast(helper, level, player, crate, crateBox);
        level.m_7731_(crate, Blocks.f_50069_.m_49966_(), 3);
        // The raycast helper still demands a block hit inside the crate box after the swap, so the
        // rejection below comes from the block identity and not from geometry.
        BlockHitResult cratePrecisionHit = raycast(helper, level, player, crate, crateBox);
        assertRejected(helper, rightClick(events, player, crate, cratePrecisionHit), player, nodes, crateNode,
                "a substituted non-profile block must be rejected");
        level.m_7731_(crate, crateFilled, 3);
        BlockHitResult trueCrateHit = raycast(helper, level, player, crate, crateBox);
        // The claimed point lies two sixteenths outside the box's min-x face, at the box's centre
        // in y and z; for min/max y of 1600/1616 sixteenths, y is (1600+1616)/32 = 100.5 blocks.
        BlockHitResult fakeOutsideHit = new BlockHitResult(new Vec3(
                (crateBox.minXSixteenths() - 2) / 16.0,
                (crateBox.minYSixteenths() + crateBox.maxYSixteenths()) / 32.0,
                (crateBox.minZSixteenths() + crateBox.maxZSixteenths()) / 32.0),
                trueCrateHit.m_82434_(), crate, false);
        assertRejected(helper, rightClick(events, player, crate, fakeOutsideHit), player, nodes, crateNode,
                "a claimed hit outside the authored hitbox must be rejected");
        // The player stands 3.2 blocks toward +z, which is SOUTH, so the two blocks placed at the
        // crate's SOUTH neighbour and at m_7494_ of it lie between the eye and the crate; the
        // earlier true hit is then replayed as the client claim.
        BlockPos blocker = crate.m_121945_(Direction.SOUTH);
        level.m_7731_(blocker, Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(blocker.m_7494_(), Blocks.f_50069_.m_49966_(), 3);
        assertRejected(helper, rightClick(events, player, crate, trueCrateHit), player, nodes, crateNode,
                "an occluded client hit must be rejected by the server raycast");
        level.m_7731_(blocker, Blocks.f_50016_.m_49966_(), 3);
        level.m_7731_(blocker.m_7494_(), Blocks.f_50016_.m_49966_(), 3);

        // Moving the player 20.5 blocks away changes only the distance. Unlike the rejections
        // above, the service must leave this event uncanceled.
        player.m_6034_(crate.m_123341_() + 0.5, crate.m_123342_(), crate.m_123343_() + 20.5);
        helper.m_246336_(!rightClick(events, player, crate, trueCrateHit).isCanceled(),
                "an out-of-range interaction must stop before claiming the event");
        GtAssert.assertValueEqual(helper, player.openedMenuCount(), 0, "an out-of-range interaction must not open a menu");
        helper.m_246336_(nodes.state(crateNode).isEmpty(), "an out-of-range interaction must not initialize loot");

        // Calling place() again restores the 3.2-block standoff, and the fresh raycast gives the
        // hit that the service should accept.
        place(player, crate);
        BlockHitResult validCrateHit = raycast(helper, level, player, crate, crateBox);
        helper.m_246336_(rightClick(events, player, crate, validCrateHit).isCanceled(),
                "a valid indexed interaction must claim the vanilla event");
        GtAssert.assertValueEqual(helper, player.openedMenuCount(), 1,
                "a valid server raycast inside the authored hitbox must open exactly once");
        // orElseThrow also fails the test if a successful open persisted no state.
        LootNodeSavedData.LootNodeState openedCrateState = nodes.state(crateNode).orElseThrow();
        helper.m_246336_(!openedCrateState.contents().isEmpty(),
                "the selected deterministic single-node fixture must open non-empty");

        // The handler runs before the block is actually removed, so it still sees the filled crate
        // state passed in the event.
        events.onBreakBlock(new BlockEvent.BreakEvent(level, crate, level.m_8055_(crate), player));
        level.m_7731_(crate, Blocks.f_50016_.m_49966_(), 3);
        LootNodeSavedData.LootNodeState brokenCrate = nodes.state(crateNode).orElseThrow();
        helper.m_246336_(brokenCrate.contents().isEmpty(), "the real break-event handler must tombstone the single node");
        // Comparing with the revision recorded at open shows that the tombstone was written as a
        // new revision and did not simply clear the old one.
        helper.m_246336_(brokenCrate.revision() > openedCrateState.revision(),
                "breaking an opened node must persist a newer empty revision");
        GtAssert.assertValueEqual(helper, events.activeSessionCount(), 0, "breaking the indexed object must close its live session");
        helper.m_246336_(snapshot.validates(level, vehicleNode),
                "vehicle profile must remain valid after the unrelated single-node break");

        LootNodeSavedData.LootNodeState vehicleBeforeReplacement = null;
        player.m_6034_(vehicleSecondary.m_123341_() + 0.5, vehicleSecondary.m_123342_(),
                vehicleSecondary.m_123343_() + 2.5);
        // The snapshot is taken before the secondary is overwritten, so the event carries the
        // vehicle part's previous state while the level already holds the replacement.
        BlockSnapshot oldSecondary =
                BlockSnapshot.create(level.m_46472_(), level, vehicleSecondary);
        level.m_7731_(vehicleSecondary, Blocks.f_50069_.m_49966_(), 3);
        // The state at vehicleSecondary.m_7495_() is used as the placed-against argument, and the
        // same player is reused as the placing entity.
        events.onEntityPlace(new BlockEvent.EntityPlaceEvent(
                oldSecondary, level.m_8055_(vehicleSecondary.m_7495_()), player));
        LootNodeSavedData.LootNodeState vehicleAfterReplacement = nodes.state(vehicleNode).orElseThrow();
        helper.m_246336_(vehicleAfterReplacement.contents().isEmpty(),
                "the real place-event handler must tombstone the unopened logical vehicle node");
        if (vehicleBeforeReplacement == null) {
            GtAssert.assertValueEqual(helper, vehicleAfterReplacement.revision(), 1L,
                    "replacing an unopened vehicle part must create exactly one empty tombstone");
        } else {
            helper.m_246336_(vehicleAfterReplacement.revision() > vehicleBeforeReplacement.revision(),
                    "replacing an opened vehicle part must persist a newer empty tombstone");
        }
        GtAssert.assertValueEqual(helper, events.activeSessionCount(), 0,
                "replacing an unopened vehicle part must not create a live session");

        // Encoding and decoding build a separate LootNodeSavedData, so these checks read only what
        // the storage codec kept.
        LootNodeSavedData reloaded = LootNodeSavedData.decodeForStorage(nodes.encodeForStorage());
        helper.m_246336_(reloaded.state(crateNode).orElseThrow().contents().isEmpty(),
                "single-node break tombstone must survive the SavedData codec roundtrip");
        helper.m_246336_(reloaded.state(vehicleNode).orElseThrow().contents().isEmpty(),
                "vehicle-part replacement tombstone must survive the SavedData codec roundtrip");
    }

    /**
     * Returns the first of up to 256 candidate nodes whose generated loot is non-empty and
     * contains at least one stack whose registryId resolves in f_257033_; otherwise it throws
     * IllegalStateException. Only the attempt suffix of the stable key changes between candidates,
     * so each attempt feeds a different node into deterministicSeed. For example, a hash of -12345
     * at attempt 3 gives the key "loot/<fullStableKey>/event_12345_3".
     */
    private static WorldLootNode findNonEmptyNode(ServerLevel level, UUID settlementId, UUID poiId,
            String levelId, BlockPos primary, @Nullable BlockPos secondary, WorldInteractionBox box,
            LootClass lootClass, String fullStableKey, LootGroupingRule rule, int requiredParts,
            int lootGeneration, LootDataSnapshot lootData, int moneyReward, String eventKey) {
        DeterministicLootGenerator generator = new DeterministicLootGenerator();
        for (int attempt = 0; attempt < 256; attempt++) {
            WorldPoint primaryPoint = point(levelId, primary);
            // A null secondary yields a one-point part list; otherwise the primary comes first,
            // followed by the secondary.
            List<WorldPoint> parts = secondary == null ? List.of(primaryPoint)
                    : List.of(primaryPoint, point(levelId, secondary));
            WorldLootNode node = new WorldLootNode(poiId,
                    "loot/" + fullStableKey + "/event_"
                            + Math.abs(eventKey.hashCode()) + "_" + attempt,
                    de.quavero.settlements.common.model.LootClass.valueOf(lootClass.name()),
                    "b7_settlements:loot_interaction_mutation_gametest", primaryPoint, parts,
                    requiredParts, false, box, rule, lootGeneration,
                    LootNodeMode.FREE_LOOT);
            // The seed combines the level's m_7328_ value, the settlement id, the candidate node
            // and BASE_CONTEXT_UUID, so the same inputs reproduce the same stacks that a later
            // open will persist.
            List<LootStack> stacks = generator.generate(lootData, lootClass, 1,
                    LootNodeSessionService.deterministicSeed(level.m_7328_(), settlementId, node,
                            LootNodeSavedData.BASE_CONTEXT_UUID), moneyReward).stacks();
            if (!stacks.isEmpty() && stacks.stream().anyMatch(stack ->
                    BuiltInRegistries.f_257033_.m_6612_(ResourceLocation.parse(stack.registryId())).isPresent())) {
                return node;
            }
        }
        throw new IllegalStateException("could not select deterministic non-empty " + lootClass + " node");
    }

    /**
     * The event is returned after the service handles it, so callers can read its cancellation
     * state; the hand is always MAIN_HAND.
     */
    private static PlayerInteractEvent.RightClickBlock rightClick(LootNodeInteractionService events,
            ServerPlayer player, BlockPos primary, BlockHitResult hit) {
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(
                player, InteractionHand.MAIN_HAND, primary, hit);
        events.onRightClickBlock(event);
        return event;
    }

    /**
     * A rejection here means the service claimed the event by canceling it, opened no menu and
     * persisted no state for the node.
     */
    private static void assertRejected(GameTestHelper helper, PlayerInteractEvent.RightClickBlock event,
            CapturingPlayer player, LootNodeSavedData nodes, WorldLootNode node, String reason) {
        helper.m_246336_(event.isCanceled(), reason + " (indexed event not claimed)");
        GtAssert.assertValueEqual(helper, player.openedMenuCount(), 0, reason + " (menu opened)");
        helper.m_246336_(nodes.state(node).isEmpty(), reason + " (loot initialized)");
    }

    /**
     * Casts from m_146892_ of the player to the block's m_82512_ point against block outline
     * shapes, ignoring fluids. It checks that a block was hit, that it is the intended position
     * and that the hit point lies inside the interaction box, then returns the hit for use as a
     * client claim.
     */
    private static BlockHitResult raycast(GameTestHelper helper, ServerLevel level, ServerPlayer player,
            BlockPos block, WorldInteractionBox box) {
        Vec3 center = Vec3.m_82512_(block);
        BlockHitResult hit = level.m_45547_(new ClipContext(
                player.m_146892_(), center, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, player));
        GtAssert.assertValueEqual(helper, hit.m_6662_(), HitResult.Type.BLOCK,
                "fixture raycast must hit a block");
        GtAssert.assertValueEqual(helper, hit.m_82425_(), block, "fixture raycast must hit the intended indexed block");
        helper.m_246336_(LootNodeInteractionService.inside(box, hit.m_82450_()),
                "fixture raycast must land inside the authored interaction box");
        return hit;
    }

    private static void place(ServerPlayer player, BlockPos block) {
        // Centres the player on the block in x, keeps its y and sets it 3.2 blocks toward +z.
        player.m_6034_(block.m_123341_() + 0.5, block.m_123342_(), block.m_123343_() + 3.2);
    }

    /**
     * local holds six offsets in sixteenths (min x, y, z, then max x, y, z), which are added to
     * the block position scaled by 16. Block (5, 66, -3) with [2, 0, 2, 14, 12, 14] gives (82,
     * 1056, -46, 94, 1068, -34). The Exact methods throw ArithmeticException on int overflow
     * instead of wrapping.
     */
    private static WorldInteractionBox worldBox(BlockPos block, List<Integer> local) {
        if (local == null || local.size() != 6) throw new IllegalStateException("reviewed single-block interaction box is missing");
        int x = Math.multiplyExact(block.m_123341_(), 16), y = Math.multiplyExact(block.m_123342_(), 16),
                z = Math.multiplyExact(block.m_123343_(), 16);
        return new WorldInteractionBox(Math.addExact(x, local.get(0)), Math.addExact(y, local.get(1)),
                Math.addExact(z, local.get(2)), Math.addExact(x, local.get(3)),
                Math.addExact(y, local.get(4)), Math.addExact(z, local.get(5)));
    }

    private static PoiRecord poi(UUID settlementId, UUID id, String levelId, List<BlockPos> blocks,
            List<WorldLootNode> nodes) {
        // The box spans the blocks with a margin of 2 on x and z, 1 below and 2 above; x values 5
        // and 16 give 3 to 18. An empty list makes orElseThrow throw NoSuchElementException.
        BlockBox box = new BlockBox(blocks.stream().mapToInt(Vec3i::m_123341_).min().orElseThrow() - 2,
                blocks.stream().mapToInt(Vec3i::m_123342_).min().orElseThrow() - 1,
                blocks.stream().mapToInt(Vec3i::m_123343_).min().orElseThrow() - 2,
                blocks.stream().mapToInt(Vec3i::m_123341_).max().orElseThrow() + 2,
                blocks.stream().mapToInt(Vec3i::m_123342_).max().orElseThrow() + 2,
                blocks.stream().mapToInt(Vec3i::m_123343_).max().orElseThrow() + 2);
        // The same box is passed for all three box arguments, and all other lists are empty except
        // the loot nodes.
        return new PoiRecord(id, settlementId, "b7_settlements:loot_interaction_mutation_gametest",
                levelId, box, box, box,
                List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), nodes, null,
                null, 0, false, 991L, 1, 6);
    }

    private static Block block(String id) {
        // An id missing from the f_256975_ registry throws NoSuchElementException, which run
        // reports.
        return BuiltInRegistries.f_256975_.m_6612_(ResourceLocation.parse(id)).orElseThrow();
    }

    private static WorldPoint point(String levelId, BlockPos pos) {
        return new WorldPoint(levelId, pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    private static UUID stableUuid(String scope, String key) {
        // UUID.nameUUIDFromBytes hashes the prefix, scope and key, separated by NUL characters,
        // into a name-based UUID, so equal inputs always produce the same id. The scope keeps the
        // settlement and POI ids apart even though they share one key.
        return UUID.nameUUIDFromBytes(("dtc-loot-interaction-mutation\0" + scope + "\0" + key).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A server player that counts opened menus so the test can check whether the service opened
     * one.
     */
    private static final class CapturingPlayer extends ServerPlayer {
        /**
         * nextContainerId starts at 1 and advances on every creation attempt, even when the
         * provider returns no menu; openedMenus counts only the menus actually created.
         */
        private int nextContainerId = 1, openedMenus;
        private CapturingPlayer(ServerLevel level, String name) {
            // A random profile UUID gives each instance its own identity.
            super(level.m_7654_(), level, new GameProfile(UUID.randomUUID(), name));
        }
        @Override
        public OptionalInt m_5893_(@Nullable MenuProvider provider) {
            if (provider == null) return OptionalInt.empty();
            AbstractContainerMenu menu = provider.m_7208_(nextContainerId++, this.m_150109_(), this);
            if (menu == null) return OptionalInt.empty();
            this.f_36096_ = menu;
            openedMenus++;
            return OptionalInt.of(menu.f_38840_);
        }
        private int openedMenuCount() { return openedMenus; }
    }
}
