/*
 * Runs one cell of a vehicle-grouping test matrix: for one fixture, rotation count and mirror flag
 * it checks that the catalogued vehicle group matches the fixture, and it builds two identical
 * two-block cars in the test level. It then verifies that the group's interaction box, node
 * validation, saved-data lookup and loot sessions each treat each car as one logical node. execute
 * drives a fixed order: catalogue checks, block placement, box geometry, validation of good and
 * deliberately broken nodes, POI registration, then opening and releasing sessions. node, copy and
 * poi build the records fed to the production services, and CapturingPlayer supplies players whose
 * opened menus can be compared.
 */
package de.quavero.settlements.runtime.gametest;

import com.mojang.authlib.GameProfile;

import de.calsator.world.port211.gametest.BuiltinTestFunctions;
import de.calsator.world.port211.gametest.FunctionGameTestInstance;
import de.calsator.world.port211.gametest.GtAssert;
import de.calsator.world.port211.gametest.TestData;
import de.calsator.world.port211.gametest.TestEnvironmentDefinition;
import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.LootClass;
import de.quavero.settlements.common.model.LootGroupingRule;
import de.quavero.settlements.common.model.LootInteractionBox;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.common.transform.CoordinateTransform;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.LootNodeLookup;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldInteractionBox;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.loot.LootNodeInteractionService;
import de.quavero.settlements.runtime.loot.LootNodeSessionService;
import de.quavero.settlements.runtime.loot.LootObjectProfileCatalog;
import de.quavero.settlements.runtime.worldgen.PoiMetadataBuilder;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;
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
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * One matrix case, identified by the fixture plus quarterTurns and mirrored, which also appear in
 * every node key and in the failure message.
 */
final class VehicleGroupingGameTestInstance extends FunctionGameTestInstance {
    private final VehicleFixture fixture;
    /**
     * Used as an index into Geometry.QuarterRotation.values(), so it must lie inside that array;
     * an out-of-range value throws inside execute and is reported through run's catch.
     */
    private final int quarterTurns;
    private final boolean mirrored;

    VehicleGroupingGameTestInstance(
            TestData<Holder<TestEnvironmentDefinition<?>>> data,
            VehicleFixture fixture,
            int quarterTurns,
            boolean mirrored) {
        // The function handed to the superclass is ALWAYS_PASS; the real checks live in execute,
        // reached through the overridden run.
        super(BuiltinTestFunctions.ALWAYS_PASS, data);
        this.fixture = fixture;
        this.quarterTurns = quarterTurns;
        this.mirrored = mirrored;
    }

    /**
     * Any Throwable from execute, including failed assertions, orElseThrow on missing catalogue or
     * registry entries and IllegalArgumentException from the facing switches, is routed into a
     * single helper call whose message names the group, rotation and mirror flag.
     */
    @Override public void run(GameTestHelper helper) {
        try {
            execute(helper);
            helper.m_177412_();
        } catch (Throwable throwable) {
            helper.m_177284_("vehicle grouping matrix failed for " + fixture.groupId()
                    + "/rotation=" + quarterTurns + "/mirror=" + mirrored + ": " + throwable);
        }
    }

    private void execute(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        LootObjectProfileCatalog.Snapshot snapshot =
                LootObjectProfileCatalog.get().snapshot();
        // Picks the first catalogued group whose groupId equals the fixture's; if none matches,
        // orElseThrow aborts the case.
        LootObjectProfileCatalog.VehicleGroup group = snapshot.vehicleGroups().stream()
                .filter(candidate -> candidate.groupId().equals(fixture.groupId()))
                .findFirst().orElseThrow();
        GtAssert.assertValueEqual(helper, group.primaryRegistryId(), fixture.primaryRegistryId(),
                "verified primary mapping ID");
        GtAssert.assertValueEqual(helper, group.secondaryRegistryId(), fixture.secondaryRegistryId(),
                "verified secondary mapping ID");
        // The layout below places the second half group.distanceBlocks() away, so pinning the
        // value to 3 fixes the geometry every later box and position check relies on.
        GtAssert.assertValueEqual(helper, group.distanceBlocks(), 3,
                "verified component distance");
        helper.m_246336_(group.requireOppositeFacing(),
                "verified opposite-facing contract");

        Block primaryBlock = block(fixture.primaryRegistryId());
        Block secondaryBlock = block(fixture.secondaryRegistryId());
        // Both blocks must carry the facing property set further down; without it the state
        // changes that follow could not express the two halves facing apart.
        helper.m_246336_(primaryBlock.m_49966_().m_61138_(
                BlockStateProperties.f_61374_),
                "audited primary vehicle component must expose horizontal_facing");
        helper.m_246336_(secondaryBlock.m_49966_().m_61138_(
                BlockStateProperties.f_61374_),
                "audited secondary vehicle component must expose horizontal_facing");
        // The transform applied to the reviewed EAST-facing box is the same one that turns
        // Facing.EAST into direction, so the box and the placed blocks agree on orientation.
        AssetTransform transform = new AssetTransform(
                Geometry.QuarterRotation.values()[quarterTurns],
                mirrored);
        Direction direction = direction(CoordinateTransform.transform(
                Geometry.Facing.EAST, transform));
        Direction opposite = direction.m_122424_();
        // The primary half faces direction and the secondary faces opposite; the group's
        // requireOppositeFacing contract asserted above is what makes this pair valid.
        BlockState primaryState = primaryBlock.m_49966_()
                .m_61124_(BlockStateProperties.f_61374_, direction);
        BlockState secondaryState = secondaryBlock.m_49966_()
                .m_61124_(BlockStateProperties.f_61374_, opposite);

        // The neighbour car is built 10 steps from the primary along direction.m_122427_() with
        // the same primary-to-secondary spacing, so two identical cars stand close enough to test
        // that their halves are never mixed.
        BlockPos primaryPos = helper.m_177449_(new BlockPos(24, 2, 24));
        BlockPos secondaryPos = primaryPos.m_5484_(
                direction.m_122424_(), group.distanceBlocks());
        BlockPos neighbourPos = primaryPos.m_5484_(direction.m_122427_(), 10);
        BlockPos neighbourSecondaryPos = neighbourPos.m_5484_(
                direction.m_122424_(), group.distanceBlocks());
        setVehicle(level, primaryPos, secondaryPos, primaryState, secondaryState);
        setVehicle(level, neighbourPos, neighbourSecondaryPos,
                primaryState, secondaryState);
        assertNativeCollision(helper, level, primaryPos, secondaryPos);
        assertNativeCollision(helper, level, neighbourPos, neighbourSecondaryPos);

        // The box is taken in its EAST form and pushed through PoiMetadataBuilder; it must equal
        // what the group computes directly for the final direction, so both paths give one result
        // for every rotation and mirror.
        LootInteractionBox groupBox = group.interactionBox(Direction.EAST);
        WorldInteractionBox transformedBox =
                PoiMetadataBuilder.transformInteractionBox(
                        common(primaryPos), groupBox, transform);
        WorldInteractionBox worldBox = group.worldInteractionBox(primaryPos, direction);
        GtAssert.assertValueEqual(helper, transformedBox, worldBox,
                "production transform must equal the reviewed final-facing mapping box");
        WorldInteractionBox neighbourBox = group.worldInteractionBox(neighbourPos, direction);
        helper.m_246336_(LootNodeInteractionService.inside(
                        worldBox, Vec3.m_82512_(primaryPos)),
                "reviewed interaction box must cover the visible primary component");
        helper.m_246336_(LootNodeInteractionService.inside(
                        worldBox, Vec3.m_82512_(secondaryPos)),
                "reviewed interaction box must cover the visible secondary component");
        // Probe point one sixteenth outside the box on the minimum X side, centred in Y and Z: for
        // minY 0 and maxY 32 the Y coordinate is (0 + 32) / 32.0 = 1.0 block, the midpoint.
        helper.m_246336_(!LootNodeInteractionService.inside(worldBox, new Vec3(
                        (worldBox.minXSixteenths() - 1) / 16.0,
                        (worldBox.minYSixteenths() + worldBox.maxYSixteenths()) / 32.0,
                        (worldBox.minZSixteenths() + worldBox.maxZSixteenths()) / 32.0)),
                "point beyond the reviewed vehicle box must not interact");
        assertNoInvisibleOuterWall(helper, level, worldBox,
                Set.of(primaryPos, secondaryPos));

        // The seed mixes dimension, position, group, rotation, mirror and System.nanoTime(), so
        // the UUIDs derived from it differ between runs while settlement and POI share one seed.
        String dimension = level.m_46472_().m_135782_().toString();
        String seed = dimension + ':' + primaryPos + ':' + fixture.groupId()
                + ':' + quarterTurns + ':' + mirrored + ':' + System.nanoTime();
        UUID settlementUuid = stableUuid("settlement", seed);
        UUID poiUuid = stableUuid("poi", seed);

        // Both nodes share poiUuid and differ only in label, position, secondary position and box,
        // which later lets the lookup tell the two cars apart by stable key.
        WorldLootNode firstNode = node(poiUuid, "first", dimension, primaryPos,
                secondaryPos, direction, mirrored, worldBox,
                snapshot.lootGenerationVersion());
        WorldLootNode neighbourNode = node(poiUuid, "neighbour", dimension,
                neighbourPos, neighbourSecondaryPos, direction, mirrored,
                neighbourBox, snapshot.lootGenerationVersion());
        helper.m_246336_(snapshot.validates(level, firstNode),
                "exact audited pair and reviewed transformed hitbox must validate");
        helper.m_246336_(snapshot.validates(level, neighbourNode),
                "adjacent exact audited car must validate independently");

        // Grows the box by 16 sixteenths (one block) on each X and Z side while keeping Y, so it
        // covers empty cells around the car and must be rejected.
        WorldInteractionBox oversizedBox = new WorldInteractionBox(
                worldBox.minXSixteenths() - 16, worldBox.minYSixteenths(),
                worldBox.minZSixteenths() - 16, worldBox.maxXSixteenths() + 16,
                worldBox.maxYSixteenths(), worldBox.maxZSixteenths() + 16);
        // Each negative case is a copy of firstNode with exactly one field broken (box, rotation
        // or component list), so a rejection points to that field.
        helper.m_246336_(!snapshot.validates(level, copy(
                        firstNode, "wrong_hitbox", firstNode.componentPositions(),
                        firstNode.quarterTurnsClockwise(), oversizedBox)),
                "oversized unreviewed outer-wall hitbox must fail closed");
        helper.m_246336_(!snapshot.validates(level, copy(
                        firstNode, "wrong_rotation", firstNode.componentPositions(),
                        Math.floorMod(firstNode.quarterTurnsClockwise() + 1, 4),
                        worldBox)),
                "metadata rotation inconsistent with the visible model must fail closed");
        helper.m_246336_(!snapshot.validates(level, copy(
                        firstNode, "cross_grouped",
                        List.of(point(dimension, primaryPos), point(dimension, neighbourSecondaryPos)),
                        firstNode.quarterTurnsClockwise(), worldBox)),
                "nearby same-model cars must never cross-group their components");

        // The world is mutated step by step: a same-facing second half, then two substitute
        // blocks, each of which must fail validation. The exact pair is restored last so the world
        // again matches firstNode before it is indexed and opened.
        level.m_7731_(secondaryPos,
                secondaryState.m_61124_(BlockStateProperties.f_61374_, direction), 3);
        helper.m_246336_(!snapshot.validates(level, firstNode),
                "same-facing vehicle halves must not group");
        level.m_7731_(secondaryPos, Blocks.f_50016_.m_49966_(), 3);
        helper.m_246336_(!snapshot.validates(level, firstNode),
                "a single or missing vehicle half must not group");
        level.m_7731_(secondaryPos, Blocks.f_50069_.m_49966_(), 3);
        helper.m_246336_(!snapshot.validates(level, firstNode),
                "an unrelated nearby block must not substitute for the exact audited half");
        level.m_7731_(secondaryPos, secondaryState, 3);
        helper.m_246336_(snapshot.validates(level, firstNode),
                "restoring the exact pair must restore the logical vehicle node");

        SettlementIndexSavedData savedData =
                SettlementIndexSavedData.get(level.m_7654_());
        // The POI covers all four component positions and both nodes; its bounds come from poi
        // below.
        savedData.registerPoi(poi(settlementUuid, poiUuid, dimension,
                List.of(primaryPos, secondaryPos, neighbourPos, neighbourSecondaryPos),
                List.of(firstNode, neighbourNode)));
        // Each lookup uses orElseThrow, so a position the index does not map to a node aborts the
        // case instead of passing silently.
        LootNodeLookup primaryLookup = savedData.lootNodeAt(dimension, primaryPos).orElseThrow();
        LootNodeLookup secondaryLookup = savedData.lootNodeAt(dimension, secondaryPos).orElseThrow();
        LootNodeLookup neighbourLookup = savedData.lootNodeAt(dimension, neighbourPos).orElseThrow();
        GtAssert.assertValueEqual(helper, primaryLookup.node().stableKey(), secondaryLookup.node().stableKey(),
                "both visible halves must resolve to one stable node");
        GtAssert.assertValueEqual(helper, primaryLookup.node().nodeUuid(), secondaryLookup.node().nodeUuid(),
                "both visible halves must resolve to one node UUID");
        helper.m_246336_(!primaryLookup.node().stableKey().equals(neighbourLookup.node().stableKey()),
                "adjacent vehicle must retain a separate node identity");

        LootNodeSessionService service = new LootNodeSessionService();
        CapturingPlayer primaryPlayer = player(level, "vehicle-primary");
        CapturingPlayer secondaryPlayer = player(level, "vehicle-secondary");
        CapturingPlayer neighbourPlayer = player(level, "vehicle-neighbour");
        place(primaryPlayer, primaryPos);
        place(secondaryPlayer, secondaryPos);
        place(neighbourPlayer, neighbourPos);
        // The 1 and 10 arguments are passed the same way for every open, so the only difference
        // between calls is the player and the looked-up node.
        GtAssert.assertValueEqual(helper, service.open(
                        primaryPlayer, primaryLookup, 1, 10),
                LootNodeSessionService.OpenStatus.OPENED, "primary-half session open");
        GtAssert.assertValueEqual(helper, service.open(
                        secondaryPlayer, secondaryLookup, 1, 10),
                LootNodeSessionService.OpenStatus.OPENED, "secondary-half session open");
        // After two opens through different halves of the same car, one session is expected; a
        // second session would mean the halves were keyed separately.
        GtAssert.assertValueEqual(helper, service.activeSessionCount(), 1,
                "both visible halves must share exactly one live session");
        // Compares by reference the object reached through slot 0 of each player's stored menu,
        // which CapturingPlayer records when a menu is opened.
        helper.m_246336_(
                primaryPlayer.f_36096_.m_38853_(0).f_40218_
                        == secondaryPlayer.f_36096_.m_38853_(0).f_40218_,
                "both halves must expose the same shared backing container");
        GtAssert.assertValueEqual(helper, service.open(
                        neighbourPlayer, neighbourLookup, 1, 10),
                LootNodeSessionService.OpenStatus.OPENED, "adjacent vehicle session open");
        GtAssert.assertValueEqual(helper, service.activeSessionCount(), 2,
                "adjacent cars must maintain two independent sessions");
        helper.m_246336_(
                primaryPlayer.f_36096_.m_38853_(0).f_40218_
                        != neighbourPlayer.f_36096_.m_38853_(0).f_40218_,
                "adjacent cars must never share a loot container");
        // The same call on each of the three players must bring the active session count back to
        // zero, so no session outlives the test case.
        primaryPlayer.m_9230_();
        secondaryPlayer.m_9230_();
        neighbourPlayer.m_9230_();
        GtAssert.assertValueEqual(helper, service.activeSessionCount(), 0,
                "vehicle matrix test must release all transient sessions");
    }

    /**
     * The stable key has the form loot/<groupId>/matrix_<quarterTurns>_<mirror>_<label>; its
     * component list is always the anchor followed by the secondary position, and the rotation is
     * derived from direction rather than from quarterTurns.
     */
    private WorldLootNode node(
            UUID uuid, String label, String dimension, BlockPos pos,
            BlockPos secondaryPos, Direction direction, boolean mirror,
            WorldInteractionBox box, int generationVersion) {
        WorldPoint point = point(dimension, pos);
        return new WorldLootNode(uuid,
                "loot/" + fixture.groupId() + "/matrix_" + quarterTurns
                        + '_' + mirror + '_' + label,
                LootClass.VEHICLE,
                "b7_settlements:vehicle_grouping_gametest",
                point,
                List.of(point, point(dimension, secondaryPos)),
                facingQuarterTurns(direction), mirror, box,
                LootGroupingRule.VEHICLE_COMPONENTS, generationVersion,
                LootNodeMode.FREE_LOOT);
    }

    /**
     * Copies every field of node except key suffix, component positions, rotation and box, keeping
     * the original POI UUID, so a copied node differs from its source only in the values passed
     * in.
     */
    private WorldLootNode copy(
            WorldLootNode node, String suffix,
            java.util.List<WorldPoint> componentPositions,
            int rotation, WorldInteractionBox box) {
        return new WorldLootNode(node.poiUuid(),
                "loot/" + fixture.groupId() + "/matrix_" + quarterTurns
                        + '_' + mirrored + '_' + suffix,
                node.lootClass(), node.assetId(), node.anchor(),
                componentPositions, rotation, node.mirror(), box,
                node.groupingRule(), node.generationVersion(), node.mode());
    }

    /**
     * Bounds are the minimum and maximum of all positions padded by 2 on X and Z, 1 below and 2
     * above; for Y values 2 and 2 the box spans 1 to 4. An empty list throws through orElseThrow.
     * The same box fills all three box slots of the record.
     */
    private static PoiRecord poi(
            UUID settlementUuid, UUID poiUuid, String dimension,
            java.util.List<BlockPos> positions, java.util.List<WorldLootNode> nodes) {
        int minX = positions.stream().mapToInt(Vec3i::m_123341_).min().orElseThrow() - 2;
        int minY = positions.stream().mapToInt(Vec3i::m_123342_).min().orElseThrow() - 1;
        int minZ = positions.stream().mapToInt(Vec3i::m_123343_).min().orElseThrow() - 2;
        int maxX = positions.stream().mapToInt(Vec3i::m_123341_).max().orElseThrow() + 2;
        int maxY = positions.stream().mapToInt(Vec3i::m_123342_).max().orElseThrow() + 2;
        int maxZ = positions.stream().mapToInt(Vec3i::m_123343_).max().orElseThrow() + 2;
        BlockBox box = new BlockBox(minX, minY, minZ, maxX, maxY, maxZ);
        return new PoiRecord(poiUuid, settlementUuid,
                "b7_settlements:vehicle_grouping_gametest", dimension,
                box, box, box,
                java.util.List.of(), java.util.List.of(),
                java.util.List.of(), java.util.List.of(),
                java.util.List.of(), java.util.List.of(), java.util.List.of(),
                nodes, null, null, 0, false, 991L, 1, 6);
    }

    private static void setVehicle(
            ServerLevel level, BlockPos pos, BlockPos secondaryPos,
            BlockState state, BlockState secondaryState) {
        level.m_7731_(pos, state, 3);
        level.m_7731_(secondaryPos, secondaryState, 3);
    }

    /**
     * Each placed half must still have a non-empty shape from the level at its own position, so
     * the grouping does not replace the blocks' own collision.
     */
    private static void assertNativeCollision(
            GameTestHelper helper, ServerLevel level,
            BlockPos pos, BlockPos secondaryPos) {
        helper.m_246336_(!level.m_8055_(pos).m_60812_(level, pos).m_83281_(),
                "audited primary vehicle body must retain native model collision");
        helper.m_246336_(!level.m_8055_(secondaryPos).m_60812_(level, secondaryPos).m_83281_(),
                "audited secondary vehicle body must retain native model collision");
    }

    /**
     * Walks every block cell touched by the interaction box. Apart from the expected component
     * cells, each one must read as empty and have an empty collision shape, and the count of
     * non-empty cells must equal expected.size().
     */
    private static void assertNoInvisibleOuterWall(
            GameTestHelper helper, ServerLevel level,
            WorldInteractionBox box, Set<BlockPos> expected) {
        // Minimums use floorDiv so negative coordinates round down: -8 sixteenths gives cell -1,
        // not 0 as truncation would.
        int minX = Math.floorDiv(box.minXSixteenths(), 16);
        int minY = Math.floorDiv(box.minYSixteenths(), 16);
        int minZ = Math.floorDiv(box.minZSixteenths(), 16);
        // Maximums are exclusive edges, hence the -1: a max of 32 sixteenths ends exactly at block
        // 2 and yields last cell 1, so no extra cell past the box is checked.
        int maxX = Math.floorDiv(box.maxXSixteenths() - 1, 16);
        int maxY = Math.floorDiv(box.maxYSixteenths() - 1, 16);
        int maxZ = Math.floorDiv(box.maxZSixteenths() - 1, 16);
        int visibleCount = 0;
        for (BlockPos pos : BlockPos.m_121976_(
                minX, minY, minZ, maxX, maxY, maxZ)) {
            BlockPos cell = pos.m_7949_();
            // Counting comes before the expected-set skip, so the expected components are counted
            // too; any other occupied cell also fails the per-cell check below.
            if (!level.m_8055_(cell).m_60795_()) {
                ++visibleCount;
            }
            if (expected.contains(cell)) {
                continue;
            }
            helper.m_246336_(level.m_8055_(cell).m_60795_(),
                    "reviewed interaction volume must not materialize an invisible wall at "
                            + cell);
            helper.m_246336_(
                    level.m_8055_(cell).m_60812_(level, cell).m_83281_(),
                    "empty outer vehicle volume must not collide at " + cell);
        }
        GtAssert.assertValueEqual(helper, visibleCount, expected.size(),
                "only the two visible mapped vehicle components may occupy the interaction volume");
    }

    private static Block block(String registryId) {
        // Parses the fixture ID and looks it up in the block registry; an unknown ID throws
        // through orElseThrow and fails the case via run.
        return BuiltInRegistries.f_256975_.m_6612_(
                ResourceLocation.parse(registryId)).orElseThrow();
    }

    private static Geometry.BlockPosition common(BlockPos pos) {
        return new Geometry.BlockPosition(
                pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    private static WorldPoint point(String dimension, BlockPos pos) {
        return new WorldPoint(dimension,
                pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    /**
     * Only the four horizontal facings map; any other Geometry.Facing value throws, which rejects
     * a transform that would tilt the vehicle.
     */
    private static Direction direction(Geometry.Facing facing) {
        return switch (facing) {
            case NORTH -> Direction.NORTH;
            case EAST -> Direction.EAST;
            case SOUTH -> Direction.SOUTH;
            case WEST -> Direction.WEST;
            default ->
                    throw new IllegalArgumentException("vehicle facing must be horizontal");
        };
    }

    /**
     * Clockwise count starting from NORTH: NORTH 0, EAST 1, SOUTH 2, WEST 3, the value stored as
     * the node's rotation and compared by the wrong_rotation case.
     */
    private static int facingQuarterTurns(Direction direction) {
        return switch (direction) {
            case NORTH -> 0;
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> throw new IllegalArgumentException(
                    "vehicle facing must be horizontal");
        };
    }

    /**
     * UUID.nameUUIDFromBytes gives a name-based UUID that depends only on these bytes; the NUL
     * separators keep kind and seed from running together, so "settlement" and "poi" with one seed
     * give different UUIDs.
     */
    private static UUID stableUuid(String kind, String seed) {
        return UUID.nameUUIDFromBytes(("dtc-vehicle-matrix\0" + kind + "\0" + seed)
                .getBytes(StandardCharsets.UTF_8));
    }

    private static CapturingPlayer player(ServerLevel level, String name) {
        return new CapturingPlayer(level, name);
    }

    /**
     * Puts the player at the horizontal centre of the block (x + 0.5, z + 0.5) at the block's base
     * y.
     */
    private static void place(ServerPlayer player, BlockPos pos) {
        player.m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
    }

    /**
     * Each instance gets a random profile UUID, so the three players stay separate to the session
     * service.
     */
    private static final class CapturingPlayer extends ServerPlayer {
        /**
         * Starts at 1 and rises by one per menu built, so successive menus opened by one player
         * get distinct IDs.
         */
        private int nextContainerId = 1;

        private CapturingPlayer(ServerLevel level, String name) {
            super(level.m_7654_(), level, new GameProfile(UUID.randomUUID(), name));
        }

        /**
         * A null provider or a provider that builds no menu yields an empty result and leaves the
         * stored menu unchanged; otherwise the new menu is stored in f_36096_, which the test
         * later inspects, and its f_38840_ value is returned.
         */
        @Override public OptionalInt m_5893_(@Nullable MenuProvider provider) {
            if (provider == null) {
                return OptionalInt.empty();
            }
            AbstractContainerMenu menu = provider.m_7208_(
                    nextContainerId++, this.m_150109_(), this);
            if (menu == null) {
                return OptionalInt.empty();
            }
            this.f_36096_ = menu;
            return OptionalInt.of(menu.f_38840_);
        }
    }

    /**
     * groupId must match a catalogued vehicle group, and both registry IDs must name registered
     * blocks that have the facing property checked in execute.
     */
    record VehicleFixture(String groupId, String primaryRegistryId, String secondaryRegistryId) { }
}
