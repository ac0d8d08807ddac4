/*
 * Runs a GameTest that holds the shop door block to a set of contract checks and reports the
 * outcome through the helper. run calls validate, which reads the door from RuntimeBlocks and
 * asserts two properties of its m_278711_ value. It then runs the state-and-shape matrix, the
 * rotation and mirror round trips, the hinge pairing and the two-half cleanup, in that order.
 * Every check builds its states through state(), so all of them share the same fixed f_52729_
 * value. The matrix and the cleanup place blocks at positions passed through m_177449_, and their
 * spots do not overlap.
 */
package de.quavero.settlements.runtime.gametest;

import de.calsator.world.port211.gametest.BuiltinTestFunctions;
import de.calsator.world.port211.gametest.FunctionGameTestInstance;
import de.calsator.world.port211.gametest.GtAssert;
import de.calsator.world.port211.gametest.TestData;
import de.calsator.world.port211.gametest.TestEnvironmentDefinition;
import de.quavero.settlements.runtime.registry.RuntimeBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.shapes.VoxelShape;

/** GameTest contract checks for the shop door: block properties, states, shapes, transforms and two-half cleanup. */
final class ShopDoorGameTestInstance extends FunctionGameTestInstance {

    ShopDoorGameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> environment) {
        // The function given to super is BuiltinTestFunctions.ALWAYS_PASS; the real checks live in
        // the overridden run instead.
        super(BuiltinTestFunctions.ALWAYS_PASS, environment);
    }

    @Override
    public void run(GameTestHelper helper) {
        // Any Throwable thrown while validating skips m_177412_ and is reported through m_177284_,
        // with the throwable's toString text appended to the message.
        try {
            validate(helper);
            helper.m_177412_();
        } catch (Throwable throwable) {
            helper.m_177284_("shop door contract failed: " + throwable);
        }
    }

    private static void validate(GameTestHelper helper) {
        // The cast assumes SHOP_DOOR holds a DoorBlock; any other type throws ClassCastException,
        // which run reports as a failed contract.
        DoorBlock block = (DoorBlock) RuntimeBlocks.SHOP_DOOR.get();
        helper.m_246336_(block.m_278711_().f_278463_(), "shop door must open by hand");
        helper.m_246336_(block.m_278711_().f_271136_() == SoundType.f_56743_, "shop door must use metal sounds");
        assertStateAndShapeMatrix(helper, block);
        assertTransformRoundTrips(helper, block);
        assertComplementaryDoubleDoor(helper, block);
        assertTwoHalfCleanup(helper, block);
    }

    private static void assertStateAndShapeMatrix(GameTestHelper helper, DoorBlock block) {
        // sample counts the placed doors and spaces them three blocks apart along X: 4 facings
        // times 2 hinge sides times 2 open values gives 16 doors, at x from 4 up to 4 + 15 * 3 =
        // 49.
        int sample = 0;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            for (DoorHingeSide hinge : DoorHingeSide.values()) {
                for (boolean open : new boolean[] {false, true}) {
                    BlockPos lower = helper.m_177449_(new BlockPos(4 + sample * 3, 2, 4));
                    BlockState lowerState = state(block, direction, hinge, open, DoubleBlockHalf.LOWER);
                    BlockState upperState = state(block, direction, hinge, open, DoubleBlockHalf.UPPER);
                    helper.m_177100_().m_7731_(lower, lowerState, 3);
                    // The upper half goes one block above the lower through m_7494_, and the
                    // read-backs check that the world kept exactly the states that were set.
                    helper.m_177100_().m_7731_(lower.m_7494_(), upperState, 3);
                    GtAssert.assertValueEqual(helper, helper.m_177100_().m_8055_(lower), lowerState, "lower state " + direction + "/" + hinge + "/" + open);
                    GtAssert.assertValueEqual(helper, helper.m_177100_().m_8055_(lower.m_7494_()), upperState, "upper state " + direction + "/" + hinge + "/" + open);

                    // Only the lower state's collision shape is tested, taken at the lower
                    // position.
                    VoxelShape collision = lowerState.m_60812_(helper.m_177100_(), lower);
                    helper.m_246336_(!collision.m_83299_().isEmpty(), "door leaf keeps its physical collision");
                    // A leaf is either thin along X and spans Z, or thin along Z and spans X.
                    boolean thinInX = collision.m_83299_().stream().anyMatch(box -> box.m_82362_() < 0.26D && box.m_82385_() > 0.9D);
                    boolean thinInZ = collision.m_83299_().stream().anyMatch(box -> box.m_82385_() < 0.26D && box.m_82362_() > 0.9D);
                    // The XOR rejects both a shape with no matching box and a shape that matches
                    // both ways; a box 0.1875 wide in X and 1.0 in Z sets only thinInX.
                    helper.m_246336_(thinInX ^ thinInZ, "door collision must be one thin logical leaf");
                    if (open) {
                        // When closed, the thin axis must match the facing axis, so a leaf facing
                        // EAST (axis X) is thin in X; when open, it must be the opposite, so an
                        // open EAST leaf is thin in Z.
                        helper.m_246336_(thinInX != (direction.m_122434_() == Direction.Axis.X),
                                "open leaf must swing out of the closed passage plane");
                    } else {
                        helper.m_246336_(thinInX == (direction.m_122434_() == Direction.Axis.X),
                                "closed leaf must block the doorway plane");
                    }
                    sample++;
                }
            }
        }
    }

    private static void assertTransformRoundTrips(GameTestHelper helper, DoorBlock block) {
        BlockState base = state(block, Direction.NORTH, DoorHingeSide.LEFT, false, DoubleBlockHalf.LOWER);
        BlockState rotated = base;
        // Four CLOCKWISE_90 turns make a full circle, so the state must come back equal to base.
        for (int i = 0; i < 4; i++) {
            rotated = rotated.m_60717_(Rotation.CLOCKWISE_90);
        }
        GtAssert.assertValueEqual(helper, rotated, base, "four quarter rotations");
        // Each mirror is applied twice and must undo itself; Mirror.NONE is not tried.
        for (Mirror mirror : new Mirror[] {Mirror.LEFT_RIGHT, Mirror.FRONT_BACK}) {
            GtAssert.assertValueEqual(helper, base.m_60715_(mirror).m_60715_(mirror), base, "double mirror " + mirror);
        }
    }

    private static void assertComplementaryDoubleDoor(GameTestHelper helper, DoorBlock block) {
        BlockState left = state(block, Direction.SOUTH, DoorHingeSide.LEFT, false, DoubleBlockHalf.LOWER);
        BlockState right = state(block, Direction.SOUTH, DoorHingeSide.RIGHT, false, DoubleBlockHalf.LOWER);
        // Both states come from state() with SOUTH facing, so these checks confirm that the hinge
        // and facing values read back exactly as they were set.
        GtAssert.assertValueEqual(helper, left.m_61143_(DoorBlock.f_52728_), DoorHingeSide.LEFT, "left double door hinge");
        GtAssert.assertValueEqual(helper, right.m_61143_(DoorBlock.f_52728_), DoorHingeSide.RIGHT, "right double door hinge");
        GtAssert.assertValueEqual(helper, left.m_61143_(DoorBlock.f_52726_), right.m_61143_(DoorBlock.f_52726_),
                "double doors share a facade direction");
    }

    private static void assertTwoHalfCleanup(GameTestHelper helper, DoorBlock block) {
        BlockPos lower = helper.m_177449_(new BlockPos(2, 2, 20));
        helper.m_177100_().m_7731_(lower, state(block, Direction.NORTH, DoorHingeSide.LEFT, false, DoubleBlockHalf.LOWER), 3);
        helper.m_177100_().m_7731_(lower.m_7494_(), state(block, Direction.NORTH, DoorHingeSide.LEFT, false, DoubleBlockHalf.UPPER), 3);
        // Only the lower position is acted on; the upper-half assertion expects the door's own
        // logic to clear the block above as well.
        helper.m_177100_().m_46961_(lower, false);
        helper.m_246336_(helper.m_177100_().m_8055_(lower).m_60795_(), "destroyed lower half is air");
        helper.m_246336_(helper.m_177100_().m_8055_(lower.m_7494_()).m_60795_(), "upper half is removed with lower half");
    }

    /**
     * Starts from the default state and overwrites five properties; f_52729_ is always set to
     * false, so no check covers its true value.
     */
    private static BlockState state(DoorBlock block, Direction facing, DoorHingeSide hinge, boolean open, DoubleBlockHalf half) {
        return block.m_49966_()
                .m_61124_(DoorBlock.f_52726_, facing)
                .m_61124_(DoorBlock.f_52728_, hinge)
                .m_61124_(DoorBlock.f_52727_, open)
                .m_61124_(DoorBlock.f_52729_, false)
                .m_61124_(DoorBlock.f_52730_, half);
    }

}
