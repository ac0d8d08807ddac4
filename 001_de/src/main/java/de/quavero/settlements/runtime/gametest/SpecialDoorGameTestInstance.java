/*
 * Drives three placed multiblock doors through a scripted game test and checks the contract they
 * share: a wood Bilco cellar door, a metal Bilco cellar door and a sidelight door. run calls
 * assertBilcoVariant for both Bilco blocks and assertSidelightDoor for the sidelight block, each
 * at its own local position, and any Throwable they raise becomes one failure message. For each
 * horizontal facing, the helpers place every part and push damage through BlockHpApi in stages.
 * They check that damage state, HP master and origin match across all cells, then repair, open,
 * check collision shapes and transforms, and finally break one cell. The only state is the world
 * behind the helper, and each step reads what the previous one wrote, so the order of steps within
 * a facing matters.
 */
package de.quavero.settlements.runtime.gametest;

import de.calsator.world.port211.gametest.BuiltinTestFunctions;
import de.calsator.world.port211.gametest.FunctionGameTestInstance;
import de.calsator.world.port211.gametest.GtAssert;
import de.calsator.world.port211.gametest.TestData;
import de.calsator.world.port211.gametest.TestEnvironmentDefinition;
import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.blockhp.BlockMaterial;
import de.ixvenia.dtccore.blockhp.RepairMaterials;
import de.quavero.settlements.runtime.registry.CellarBilcoDoorBlock;
import de.quavero.settlements.runtime.registry.DoorDamageState;
import de.quavero.settlements.runtime.registry.ExteriorSidelightDoorBlock;
import de.quavero.settlements.runtime.registry.RuntimeBlocks;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Overrides run, so the checks live here rather than in the function handed to the superclass.
 */
final class SpecialDoorGameTestInstance extends FunctionGameTestInstance {
    /**
     * The superclass receives BuiltinTestFunctions.ALWAYS_PASS together with the environment; only
     * the environment comes from the caller.
     */
    SpecialDoorGameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> environment) {
        super(BuiltinTestFunctions.ALWAYS_PASS, environment);
    }

    @Override
    public void run(GameTestHelper helper) {
        // The three checks run in sequence at local x 4, 14 and 24 with the same y and z, so each
        // assembly gets its own area. The first Throwable escaping a check skips the remaining
        // ones.
        try {
            assertBilcoVariant(helper,
                    (CellarBilcoDoorBlock) RuntimeBlocks.CELLAR_BILCO_DOOR_WOOD.get(),
                    new BlockPos(4, 2, 4));
            assertBilcoVariant(helper,
                    (CellarBilcoDoorBlock) RuntimeBlocks.CELLAR_BILCO_DOOR_METAL.get(),
                    new BlockPos(14, 2, 4));
            assertSidelightDoor(helper,
                    (ExteriorSidelightDoorBlock) RuntimeBlocks.EXTERIOR_SIDELIGHT_DOOR.get(),
                    new BlockPos(24, 2, 4));
            // Reached only when all three checks returned without throwing.
            helper.m_177412_();
        } catch (Throwable throwable) {
            // Catching Throwable rather than Exception reports errors as well as exceptions, each
            // as one message carrying the throwable's text.
            helper.m_177284_("special multiblock door contract failed: " + throwable);
        }
    }

    /**
     * Runs the full Bilco contract once per horizontal facing at the absolute position derived
     * from local. Every stage expects the state left by the one before, and each facing ends with
     * the assembly broken.
     */
    private static void assertBilcoVariant(GameTestHelper helper,
                                           CellarBilcoDoorBlock block,
                                           BlockPos local) {
        // World reads and writes use the converted origin, while the m_177408_ calls below take
        // the unconverted local position.
        BlockPos origin = helper.m_177449_(local);
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            // Clears every cell that any facing could occupy or sweep, so leftovers from the
            // previous facing cannot block placement or the sweep check.
            resetBilcoSandbox(helper, block, origin);
            // Base state for every part: this facing, OPEN false and LOWER_FRONT_LEFT, which
            // placeBilco replaces per cell. It is reused later as the input to the transform
            // checks.
            final BlockState open = block.m_49966_()
                    .m_61124_(CellarBilcoDoorBlock.f_54117_, direction)
                    .m_61124_(CellarBilcoDoorBlock.OPEN, false)
                    .m_61124_(CellarBilcoDoorBlock.PART,
                            CellarBilcoDoorBlock.Part.LOWER_FRONT_LEFT);
            placeBilco(helper, block, origin, open);
            // The positions map has one entry per Part; 12 entries match the 2x3x2 layout named in
            // the message.
            GtAssert.assertValueEqual(helper, block.positions(origin, direction).size(), 12,
                    "Bilco footprint must be 2x3x2");
            helper.m_246336_(block.isComplete(helper.m_177100_(), origin, open),
                    "closed Bilco assembly must be complete for " + direction);

            // All damage goes into the upper back right cell rather than into origin, so the later
            // checks show that it reaches the shared master record.
            final BlockPos hpCell = block.positions(origin, direction)
                    .get(CellarBilcoDoorBlock.Part.UPPER_BACK_RIGHT);
            BlockHpApi.damage(helper.m_177100_(), hpCell, 10.0d, 1.0d,
                    BlockHpApi.DamageKind.MELEE, null);
            // orElseThrow makes a missing HP record after the first hit fail the test through the
            // catch in run.
            final var snapshot = BlockHpApi.snapshot(helper.m_177100_(), hpCell).orElseThrow();
            snapshot.currentHp();
            final int maxHp = snapshot.profile().maxHp();
            // Both the material expectation and the repair item follow whether the block is the
            // Metal subclass, so the same code checks the wood and metal variants.
            final boolean metal = block instanceof CellarBilcoDoorBlock.Metal;
            GtAssert.assertValueEqual(helper, snapshot.profile().material(),
                    metal ? BlockMaterial.DOOR_METAL : BlockMaterial.DOOR_WOOD,
                    "Bilco material class must follow the actual door variant");
            // forBlock gets the origin's block state, the snapshot profile and 25; only its
            // displayItem is compared, against an item picked by the same metal flag.
            GtAssert.assertValueEqual(helper,
                    RepairMaterials.forBlock(helper.m_177100_().m_8055_(origin),
                                    snapshot.profile(), 25).displayItem(),
                    metal ? Items.f_42416_ : Items.f_42647_,
                    "Bilco hammer repair must consume its own construction material");
            // The second hit adds 35% of maxHp. With maxHp 200, the requests so far are 10 and 70,
            // and every cell must then read SMALL.
            BlockHpApi.damage(helper.m_177100_(), hpCell, maxHp * 0.35d, 1.0d,
                    BlockHpApi.DamageKind.MELEE, null);
            for (BlockPos cell : block.positions(origin, direction).values()) {
                GtAssert.assertValueEqual(helper,
                        helper.m_177100_().m_8055_(cell)
                                .m_61143_(CellarBilcoDoorBlock.DAMAGE),
                        DoorDamageState.SMALL,
                        "small Bilco damage stage must synchronize to all 12 parts");
            }
            // The third hit adds 25% of maxHp, so the requested total is 10 + 0.6 × maxHp (130 of
            // 200 in the example), and every cell must then read LARGE.
            BlockHpApi.damage(helper.m_177100_(), hpCell, maxHp * 0.25d, 1.0d,
                    BlockHpApi.DamageKind.MELEE, null);
            // For each cell: deriving the origin from it must lead back to origin, and its HP
            // snapshot must name origin as master and report the same current HP as origin.
            for (var entry : block.positions(origin, direction).entrySet()) {
                final BlockState cell = helper.m_177100_().m_8055_(entry.getValue());
                GtAssert.assertValueEqual(helper,
                        block.origin(entry.getValue(), cell), origin,
                        "Bilco origin round-trip " + direction + "/" + entry.getKey());
                final var cellHp = BlockHpApi.snapshot(
                        helper.m_177100_(), entry.getValue()).orElseThrow();
                GtAssert.assertValueEqual(helper, cellHp.master(), origin,
                        "all 12 Bilco cells must use one HP master");
                GtAssert.assertValueEqual(helper, cellHp.currentHp(),
                        BlockHpApi.snapshot(helper.m_177100_(), origin)
                                .orElseThrow().currentHp(),
                        "all 12 Bilco cells must expose the same HP");
                GtAssert.assertValueEqual(helper,
                        cell.m_61143_(CellarBilcoDoorBlock.DAMAGE),
                        DoorDamageState.LARGE,
                        "large Bilco aperture state must synchronize to all 12 parts");
                final VoxelShape shape = cell.m_60812_(helper.m_177100_(), entry.getValue());
                // Upper back cells must give m_83281_ false and upper front cells must give it
                // true, so among upper cells only the two rear ones keep a shape.
                if (entry.getKey().upper()) {
                    helper.m_246336_(shape.m_83281_() != entry.getKey().back(),
                            "only the two upper rear cells form the fixed roof");
                } else if (entry.getKey().back()) {
                    // Lower back cells compare their bounding box's m_82376_ with the fixed value
                    // 1.015625.
                    GtAssert.assertValueEqual(helper,
                            shape.m_83215_().m_82376_(), 1.015625d,
                            "rear side-frame height");
                } else {
                    // Lower front cells take the expected height from their depth;
                    // expectedClosedLowerHeight would throw if depth() were BACK.
                    GtAssert.assertValueEqual(helper,
                            shape.m_83215_().m_82376_(),
                            expectedClosedLowerHeight(entry.getKey().depth()),
                            "closed sloped moving-leaf height");
                }
            }
            // Repairing with 10000 at origin must leave no snapshot at all, so full repair drops
            // the record rather than storing full HP.
            BlockHpApi.repair(helper.m_177100_(), origin, 10000);
            helper.m_246336_(BlockHpApi.snapshot(helper.m_177100_(), origin).isEmpty(),
                    "full Bilco repair removes its one sparse record");
            // After that repair every cell must report INTACT again.
            for (BlockPos cell : block.positions(origin, direction).values()) {
                GtAssert.assertValueEqual(helper,
                        helper.m_177100_().m_8055_(cell)
                                .m_61143_(CellarBilcoDoorBlock.DAMAGE),
                        DoorDamageState.INTACT,
                        "full Bilco repair must close every visual and collision opening");
            }

            // The sweep must be clear before the toggle, because the blocked-sweep stage later
            // relies on the same sweep.
            helper.m_246336_(block.hasClearOpeningSweep(helper.m_177100_(), origin, direction),
                    "Bilco opening sweep must be clear for " + direction);
            // After this call on local, every footprint cell must report OPEN true.
            helper.m_177408_(local);
            for (BlockPos cell : block.positions(origin, direction).values()) {
                final BlockState opened = helper.m_177100_().m_8055_(cell);
                helper.m_246336_(opened.m_61143_(CellarBilcoDoorBlock.OPEN),
                        "all Bilco parts open together for " + direction + "/"
                                + opened.m_61143_(CellarBilcoDoorBlock.PART) + " at " + cell);
                final VoxelShape shape = opened.m_60812_(helper.m_177100_(), cell);
                // Upper parts keep the same shape rule as when closed, and continue skips the
                // lower-part checks for them.
                if (opened.m_61143_(CellarBilcoDoorBlock.PART).upper()) {
                    helper.m_246336_(shape.m_83281_() != opened
                                    .m_61143_(CellarBilcoDoorBlock.PART).back(),
                            "opened Bilco keeps only its fixed upper rear roof");
                    continue;
                }
                // Every opened lower part, front or back, needs m_83281_ false.
                helper.m_246336_(!shape.m_83281_(),
                        "opened lower Bilco part has geometry");
                // For lower front parts the right() flag selects side from one of the two rotated
                // directions of the facing. The leaf's bounding box must then reach past the unit
                // cell on that side.
                if (!opened.m_61143_(CellarBilcoDoorBlock.PART).back()) {
                    final Direction side = opened
                            .m_61143_(CellarBilcoDoorBlock.PART).right()
                            ? direction.m_122427_() : direction.m_122428_();
                    final AABB bounds = shape.m_83215_();
                    // WEST and NORTH test the minimum face of the box for a value below 0; EAST
                    // and SOUTH test the maximum face for a value above 1. Any other side counts
                    // as not tilted.
                    final boolean tilted = switch (side) {
                        case WEST -> bounds.f_82288_ < 0.0d;
                        case EAST -> bounds.f_82291_ > 1.0d;
                        case NORTH -> bounds.f_82290_ < 0.0d;
                        case SOUTH -> bounds.f_82293_ > 1.0d;
                        default -> false;
                    };
                    helper.m_246336_(tilted,
                            "opened Bilco leaf must tilt beyond its outside hinge");
                }
            }
            // Every Part, combined with the closed base state, goes through the rotation and
            // mirror round trips.
            for (CellarBilcoDoorBlock.Part part : CellarBilcoDoorBlock.Part.values()) {
                assertTransformRoundTrip(helper, open.m_61124_(CellarBilcoDoorBlock.PART, part));
            }
            // A second call on the same local position. The next stage calls once more and
            // requires every cell to report OPEN false.
            helper.m_177408_(local);

            // The cell beside origin in direction.m_122428_() gets the Blocks.f_50069_ state;
            // after the next call no part may report OPEN.
            final BlockPos side = origin.m_121945_(direction.m_122428_());
            helper.m_177100_().m_7731_(side, Blocks.f_50069_.m_49966_(), 3);
            helper.m_177408_(local);
            for (BlockPos cell : block.positions(origin, direction).values()) {
                helper.m_246336_(!helper.m_177100_().m_8055_(cell)
                                        .m_61143_(CellarBilcoDoorBlock.OPEN),
                        "solid side geometry must block the Bilco opening sweep");
            }
            // The side cell receives the Blocks.f_50016_ state before the break test.
            helper.m_177100_().m_7731_(side, Blocks.f_50016_.m_49966_(), 3);
            final BlockPos breakCell = block.positions(origin, direction)
                    .get(CellarBilcoDoorBlock.Part.UPPER_BACK_RIGHT);
            // Breaking only the upper back right cell, with false, must leave every one of the 12
            // cells reporting m_60795_.
            helper.m_177100_().m_46961_(breakCell, false);
            for (BlockPos cell : block.positions(origin, direction).values()) {
                helper.m_246336_(helper.m_177100_().m_8055_(cell).m_60795_(),
                        "breaking one Bilco part must remove the complete assembly");
            }
        }
    }

    /**
     * Worked values with tan 22.5° ≈ 0.41421. FRONT: 16 × 0.41421 + 3 = 9.627, plus 0.5 gives
     * 10.127, divided by 16 gives ≈ 0.633. MIDDLE: 32 × 0.41421 + 3 = 16.255, plus 0.5 gives
     * 16.755, divided by 16 gives ≈ 1.047. BACK throws.
     */
    private static double expectedClosedLowerHeight(
            CellarBilcoDoorBlock.Depth depth) {
        final double height = switch (depth) {
            case FRONT -> 16.0 * Math.tan(Math.toRadians(22.5)) + 3.0;
            case MIDDLE -> 32.0 * Math.tan(Math.toRadians(22.5)) + 3.0;
            case BACK -> throw new IllegalArgumentException(
                    "The fixed rear row has no moving Bilco leaf");
        };
        return (height + 0.5) / 16.0;
    }

    /**
     * Collects the footprint and opening-sweep positions for all four facings, and LinkedHashSet
     * drops the positions those sets share. Only cells whose state does not report m_60795_ are
     * rewritten with the Blocks.f_50016_ state and flag 35.
     */
    private static void resetBilcoSandbox(GameTestHelper helper,
                                          CellarBilcoDoorBlock block,
                                          BlockPos origin) {
        final Set<BlockPos> sweeps = new LinkedHashSet<>();
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            sweeps.addAll(block.positions(origin, direction).values());
            sweeps.addAll(block.openingSweepPositions(origin, direction));
        }
        for (BlockPos cell : sweeps) {
            if (!helper.m_177100_().m_8055_(cell).m_60795_()) {
                helper.m_177100_().m_7731_(cell, Blocks.f_50016_.m_49966_(), 35);
            }
        }
    }

    /**
     * Writes state to every footprint cell, with PART set from the map key. The facing comes from
     * the state's f_54117_ property, so the state must carry the facing that positions expects.
     */
    private static void placeBilco(GameTestHelper helper,
                                   CellarBilcoDoorBlock block,
                                   BlockPos origin,
                                   BlockState state) {
        for (var entry : block.positions(origin,
                state.m_61143_(CellarBilcoDoorBlock.f_54117_)).entrySet()) {
            helper.m_177100_().m_7731_(entry.getValue(), state
                    .m_61124_(CellarBilcoDoorBlock.PART, entry.getKey()), 3);
        }
    }

    /**
     * Runs the same contract for the sidelight door across every facing and every SidelightSide,
     * without a sandbox reset. Each iteration therefore relies on the previous one ending with the
     * break, which must empty all four cells.
     */
    private static void assertSidelightDoor(GameTestHelper helper,
                                            ExteriorSidelightDoorBlock block,
                                            BlockPos local) {
        final BlockPos origin = helper.m_177449_(local);
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            for (var side : ExteriorSidelightDoorBlock.SidelightSide.values()) {
                // Closed base state; placeSidelight overwrites PART LOWER_DOOR per cell, and the
                // state is reused for the transform check.
                final BlockState closed = block.m_49966_()
                        .m_61124_(ExteriorSidelightDoorBlock.f_54117_, direction)
                        .m_61124_(ExteriorSidelightDoorBlock.OPEN, false)
                        .m_61124_(ExteriorSidelightDoorBlock.SIDELIGHT, side)
                        .m_61124_(ExteriorSidelightDoorBlock.PART,
                                ExteriorSidelightDoorBlock.Part.LOWER_DOOR);
                placeSidelight(helper, block, origin, closed);
                helper.m_246336_(block.isComplete(helper.m_177100_(), origin, closed),
                        "sidelight assembly must be complete for " + direction + "/" + side);
                // All damage goes into the UPPER_SIDELIGHT cell, so the master checks below show
                // that damage spreads from a non-origin cell.
                final BlockPos hpCell = block.positions(origin, direction, side)
                        .get(ExteriorSidelightDoorBlock.Part.UPPER_SIDELIGHT);
                BlockHpApi.damage(helper.m_177100_(), hpCell, 10.0d, 1.0d,
                        BlockHpApi.DamageKind.MELEE, null);
                BlockHpApi.snapshot(helper.m_177100_(), hpCell)
                        .orElseThrow().currentHp();
                // maxHp is read from a fresh snapshot taken after the first hit of 10, which must
                // therefore have created a record.
                final int maxHp = BlockHpApi.snapshot(helper.m_177100_(), hpCell)
                        .orElseThrow().profile().maxHp();
                // Same staging as the Bilco check: 35% of maxHp must yield SMALL, and a further
                // 25% must yield LARGE on all four parts.
                BlockHpApi.damage(helper.m_177100_(), hpCell, maxHp * 0.35d, 1.0d,
                        BlockHpApi.DamageKind.MELEE, null);
                for (BlockPos cell : block.positions(origin, direction, side).values()) {
                    GtAssert.assertValueEqual(helper,
                            helper.m_177100_().m_8055_(cell)
                                    .m_61143_(ExteriorSidelightDoorBlock.DAMAGE),
                            DoorDamageState.SMALL,
                            "small sidelight-door damage synchronizes to all four parts");
                }
                BlockHpApi.damage(helper.m_177100_(), hpCell, maxHp * 0.25d, 1.0d,
                        BlockHpApi.DamageKind.MELEE, null);
                for (var entry : block.positions(origin, direction, side).entrySet()) {
                    final BlockState cell = helper.m_177100_().m_8055_(entry.getValue());
                    GtAssert.assertValueEqual(helper,
                            block.origin(entry.getValue(), cell), origin,
                            "sidelight origin round-trip " + entry.getKey());
                    final var cellHp = BlockHpApi.snapshot(
                            helper.m_177100_(), entry.getValue()).orElseThrow();
                    GtAssert.assertValueEqual(helper, cellHp.master(), origin,
                            "all four sidelight-door cells must use one HP master");
                    GtAssert.assertValueEqual(helper, cellHp.currentHp(),
                            BlockHpApi.snapshot(helper.m_177100_(), origin)
                                    .orElseThrow().currentHp(),
                            "all four sidelight-door cells must expose the same HP");
                    GtAssert.assertValueEqual(helper,
                            cell.m_61143_(ExteriorSidelightDoorBlock.DAMAGE),
                            DoorDamageState.LARGE,
                            "large sidelight-door aperture state synchronizes to all four parts");
                }
                // Unlike the Bilco check, this repair is only checked through the INTACT state of
                // each cell, not through an empty record.
                BlockHpApi.repair(helper.m_177100_(), origin, 10000);
                for (BlockPos cell : block.positions(origin, direction, side).values()) {
                    GtAssert.assertValueEqual(helper,
                            helper.m_177100_().m_8055_(cell)
                                    .m_61143_(ExteriorSidelightDoorBlock.DAMAGE),
                            DoorDamageState.INTACT,
                            "full sidelight-door repair closes every aperture");
                }
                // After this call every part must report OPEN true.
                helper.m_177408_(local);
                for (var entry : block.positions(origin, direction, side).entrySet()) {
                    final BlockState cell = helper.m_177100_().m_8055_(entry.getValue());
                    helper.m_246336_(cell.m_61143_(ExteriorSidelightDoorBlock.OPEN),
                            "all sidelight-door parts open together");
                    final AABB bounds = cell.m_60812_(helper.m_177100_(), entry.getValue()).m_83215_();
                    // xThin needs m_82362_ below 0.26 and m_82385_ above 0.90, and zThin needs the
                    // reverse. A box measuring 0.1875 by 1.0 in those two measures counts as xThin
                    // only.
                    final boolean xThin = bounds.m_82362_() < 0.26d && bounds.m_82385_() > 0.90d;
                    final boolean zThin = bounds.m_82385_() < 0.26d && bounds.m_82362_() > 0.90d;
                    // A sidelight part must be xThin exactly when the facing's axis is X; a leaf
                    // must show the opposite result.
                    if (entry.getKey().sidelight()) {
                        helper.m_246336_(xThin == (direction.m_122434_() == Direction.Axis.X),
                                "fixed sidelight must remain in the facade plane");
                    } else {
                        helper.m_246336_(xThin != (direction.m_122434_() == Direction.Axis.X),
                                "opened leaf must swing perpendicular to the facade");
                    }
                    // The XOR rejects boxes that are thin, or wide, in both measures.
                    helper.m_246336_(xThin ^ zThin,
                            "door geometry must stay a thin plane");
                }
                // Only the closed LOWER_DOOR base state goes through the transform round trips
                // here.
                assertTransformRoundTrip(helper, closed);
                final BlockPos breakCell = block.positions(origin, direction, side)
                        .get(ExteriorSidelightDoorBlock.Part.UPPER_SIDELIGHT);
                // Breaking the UPPER_SIDELIGHT cell, with false, must leave all four cells
                // reporting m_60795_.
                helper.m_177100_().m_46961_(breakCell, false);
                for (BlockPos cell : block.positions(origin, direction, side).values()) {
                    helper.m_246336_(helper.m_177100_().m_8055_(cell).m_60795_(),
                            "breaking a fixed sidelight removes the complete assembly");
                }
            }
        }
    }

    /**
     * Works like placeBilco, but positions also needs the SIDELIGHT value, which is read from the
     * same state.
     */
    private static void placeSidelight(GameTestHelper helper,
                                       ExteriorSidelightDoorBlock block,
                                       BlockPos origin,
                                       BlockState state) {
        for (var entry : block.positions(origin,
                state.m_61143_(ExteriorSidelightDoorBlock.f_54117_),
                state.m_61143_(ExteriorSidelightDoorBlock.SIDELIGHT)).entrySet()) {
            helper.m_177100_().m_7731_(entry.getValue(), state
                    .m_61124_(ExteriorSidelightDoorBlock.PART, entry.getKey()), 3);
        }
    }

    /**
     * Four CLOCKWISE_90 rotations must return a state equal to the input, and each mirror applied
     * twice must do the same, so the state's own transform handling must round-trip.
     */
    private static void assertTransformRoundTrip(GameTestHelper helper, BlockState state) {
        BlockState rotated = state;
        for (int index = 0; index < 4; index++) {
            rotated = rotated.m_60717_(Rotation.CLOCKWISE_90);
        }
        GtAssert.assertValueEqual(helper, rotated, state, "four quarter rotations");
        for (Mirror mirror : new Mirror[]{Mirror.LEFT_RIGHT, Mirror.FRONT_BACK}) {
            GtAssert.assertValueEqual(helper,
                    state.m_60715_(mirror).m_60715_(mirror), state,
                    "double mirror " + mirror);
        }
    }
}
