/*
 * GameTest that places a two-half boarded wood door and checks that it stays shut against an
 * empty-hand interaction and a direct open call. It then drives the door through block-HP damage
 * and repair. Damage is applied to the upper half while snapshots are read from the lower half,
 * which asserts that both halves share one HP record. After each step the test checks the damage
 * stage, queries of the collision shape, and the repair requirement. Any Throwable raised during
 * the run is caught and reported as one failure with the thrown text.
 */
package de.quavero.settlements.runtime.gametest;

import de.calsator.world.port211.gametest.BuiltinTestFunctions;
import de.calsator.world.port211.gametest.FunctionGameTestInstance;
import de.calsator.world.port211.gametest.GtAssert;
import de.calsator.world.port211.gametest.TestData;
import de.calsator.world.port211.gametest.TestEnvironmentDefinition;
import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.blockhp.BlockMaterial;
import de.ixvenia.dtccore.blockhp.DamageStage;
import de.ixvenia.dtccore.blockhp.RepairMaterials;
import de.quavero.settlements.runtime.registry.FixedBoardedDoorBlock;
import de.quavero.settlements.runtime.registry.RuntimeBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

final class BoardedDoorGameTestInstance extends FunctionGameTestInstance {

    BoardedDoorGameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> environment) {
        // ALWAYS_PASS is passed as the base function, while run is overridden to perform the door
        // checks.
        super(BuiltinTestFunctions.ALWAYS_PASS, environment);
    }

    @Override
    public void run(GameTestHelper helper) {
        try {
            FixedBoardedDoorBlock door = (FixedBoardedDoorBlock) RuntimeBlocks.BOARDED_WOOD_DOOR.get();
            // Test-relative position (10, 2, 10), which the helper converts to an absolute
            // position; the upper half goes one block above it.
            BlockPos relative = new BlockPos(10, 2, 10);
            BlockPos lower = helper.m_177449_(relative);
            // The lower-half state is built from the door's default state with four door
            // properties set. The upper half reuses it with only the half property switched to
            // UPPER.
            BlockState lowerState = door.m_49966_()
                .m_61124_(DoorBlock.f_52726_, Direction.NORTH)
                .m_61124_(DoorBlock.f_52727_, false)
                .m_61124_(DoorBlock.f_52729_, false)
                .m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER);
            // flag 3: notify neighbours and send the change to clients
            helper.m_177100_().m_7731_(lower, lowerState, 3);
            helper.m_177100_().m_7731_(lower.m_7494_(),
                lowerState.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER), 3);

            helper.m_177408_(relative);
            helper.m_246336_(!helper.m_177100_()
                .m_8055_(lower).m_61143_(DoorBlock.f_52727_),
                "an empty-hand right-click must not open an authored boarded door");
            // Calls the door method directly with a null entity and true, then reads the stored
            // state again to confirm the open property is still false.
            door.m_153165_(null, helper.m_177100_(), lowerState, lower, true);
            helper.m_246336_(!helper.m_177100_()
                .m_8055_(lower).m_61143_(DoorBlock.f_52727_),
                "setOpen integrations must not bypass the nailed boards");

            // Damage goes to the upper half, but the snapshot comes from the lower half. A present
            // snapshot whose master is the lower position therefore shows both halves share one
            // record.
            BlockHpApi.damage(helper.m_177100_(), lower.m_7494_(), 180.0D, 1.0D,
                BlockHpApi.DamageKind.MELEE, null);
            BlockHpApi.Snapshot snapshot = BlockHpApi.snapshot(helper.m_177100_(), lower).orElseThrow();
            GtAssert.assertValueEqual(helper, snapshot.master(), lower,
                "both boarded-door halves share the lower HP master");
            // 180 damage against the 900 HP profile is 20 percent, which the test expects to reach
            // the LIGHT stage.
            GtAssert.assertValueEqual(helper, snapshot.profile().maxHp(), 900,
                "boarded wood door uses the 900 HP reinforced-door profile");
            GtAssert.assertValueEqual(helper, snapshot.profile().material(), BlockMaterial.REINFORCED_WOOD,
                "boarded door repair class is reinforced wood material");
            GtAssert.assertValueEqual(helper, snapshot.stage(), DamageStage.LIGHT,
                "first damage threshold creates the small aperture");
            // Both points sit 0.8 above the base at the block's x centre and span the door from
            // z+2 to z-1. The test expects null here and non-null after repair.
            helper.m_246336_(helper.m_177100_().m_8055_(lower)
                .m_60808_(helper.m_177100_(), lower).m_83220_(
                    new Vec3(lower.m_123341_() + 0.5D, lower.m_123342_() + 0.80D, lower.m_123343_() + 2.0D),
                    new Vec3(lower.m_123341_() + 0.5D, lower.m_123342_() + 0.80D, lower.m_123343_() - 1.0D),
                    lower) == null,
                "the small boarded-door hole must be a real sight line");

            // Added to the earlier 180 this makes 540 of 900, which is 60 percent, and the test
            // expects the HEAVY stage.
            BlockHpApi.damage(helper.m_177100_(), lower, 360.0D, 1.0D,
                BlockHpApi.DamageKind.MELEE, null);
            BlockHpApi.Snapshot mutated = BlockHpApi.snapshot(helper.m_177100_(), lower).orElseThrow();
            GtAssert.assertValueEqual(helper, mutated.stage(), DamageStage.HEAVY,
                "continued damage creates the large aperture");
            // A list of two or more entries from the damaged shape is taken as proof that geometry
            // changed, not only a texture.
            helper.m_246336_(helper.m_177100_().m_8055_(lower)
                .m_60808_(helper.m_177100_(), lower).m_83299_().size() >= 2,
                "large damage removes geometry instead of only swapping a texture");

            // 25 is passed with the mutated profile, and the expected repairHp of 225 is 25
            // percent of the 900 max HP.
            RepairMaterials.Requirement requirement =
                RepairMaterials.forBlock(helper.m_177100_().m_8055_(lower), mutated.profile(), 25);
            GtAssert.assertValueEqual(helper, requirement.displayItem(), Items.f_42647_,
                "the carpenter hammer must request planks for this door");
            GtAssert.assertValueEqual(helper, requirement.repairHp(), 225,
                "one plank repairs 25 percent of the 900 HP door");

            // 10_000 far exceeds the 900 max HP. An empty snapshot afterwards shows the record is
            // removed rather than kept at full HP.
            BlockHpApi.repair(helper.m_177100_(), lower.m_7494_(), 10_000);
            helper.m_246336_(BlockHpApi.snapshot(helper.m_177100_(), lower).isEmpty(),
                "full hammer repair removes the sparse record and closes every hole");
            helper.m_246336_(helper.m_177100_().m_8055_(lower)
                .m_60808_(helper.m_177100_(), lower).m_83220_(
                    new Vec3(lower.m_123341_() + 0.5D, lower.m_123342_() + 0.80D, lower.m_123343_() + 2.0D),
                    new Vec3(lower.m_123341_() + 0.5D, lower.m_123342_() + 0.80D, lower.m_123343_() - 1.0D),
                    lower) != null,
                "repair restores the intact closed surface");
            // The same door method applied to the repaired lower state must return false.
            helper.m_246336_(!door.m_52815_(helper.m_177100_().m_8055_(lower)),
                "repaired authored door remains nailed shut");
            helper.m_177412_();
        } catch (Throwable thrown) {
            // Catching Throwable means a failed cast, an empty orElseThrow and any assertion all
            // end in this single failure message.
            helper.m_177284_("boarded door contract failed: " + thrown);
        }
    }
}
