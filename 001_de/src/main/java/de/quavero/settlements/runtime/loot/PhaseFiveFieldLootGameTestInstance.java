/*
 * Checks that field-loot registration refuses a stump block. It places the stump with property
 * f_61374_ set to Direction.EAST at a test position and finds the chunk that owns that position.
 * It then calls PhaseFiveFieldLoot.registerSingle with the current policy and object-profile
 * snapshots. Each expected outcome goes to m_246336_ with its message: registration returns false,
 * PhaseFiveFieldLoot.find is empty at the position, and m_7702_ returns null there.
 */
package de.quavero.settlements.runtime.loot;

import de.calsator.world.port211.gametest.BuiltinTestFunctions;
import de.calsator.world.port211.gametest.FunctionGameTestInstance;
import de.calsator.world.port211.gametest.TestData;
import de.calsator.world.port211.gametest.TestEnvironmentDefinition;
import de.quavero.settlements.runtime.registry.RuntimeBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;

public final class PhaseFiveFieldLootGameTestInstance extends FunctionGameTestInstance {
    public PhaseFiveFieldLootGameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> data) {
        // ALWAYS_PASS is only handed to the base class; run is overridden below, so the checks in
        // run decide what this test reports.
        super(BuiltinTestFunctions.ALWAYS_PASS, data);
    }

    @Override
    public void run(GameTestHelper helper) {
        try {
            ServerLevel level = helper.m_177100_();
            BlockPos pos = helper.m_177449_(new BlockPos(1, 2, 1));
            BlockState stump = RuntimeBlocks.FOREST_STUMP.get().m_49966_()
                    .m_61124_(BlockStateProperties.f_61374_, Direction.EAST);
            level.m_46597_(pos, stump);
            // Chunk coordinates use floorDiv by 16 so that negative block coordinates land in the
            // correct chunk: a coordinate of -1 gives chunk -1, where plain integer division would
            // give 0.
            LevelChunk chunk = level.m_7726_().m_7131_(
                    Math.floorDiv(pos.m_123341_(), 16), Math.floorDiv(pos.m_123343_(), 16));
            helper.m_246336_(chunk != null, "GameTest owner chunk must already be loaded");
            // A mineable stump must not be registered as field loot, so neither a
            // marker nor a BlockEntity may appear for it.
            helper.m_246336_(!PhaseFiveFieldLoot.registerSingle(
                    chunk,
                    level.m_46472_().m_135782_().toString(),
                    level.m_7328_(),
                    pos,
                    stump,
                    1,
                    "gametest/stump",
                    PhaseFiveLootPolicyCatalog.get().snapshot(),
                    LootObjectProfileCatalog.get().snapshot()),
                    "mineable stump must not register field loot");
            helper.m_246336_(PhaseFiveFieldLoot.find(level, pos).isEmpty(),
                    "mineable stump must not expose a right-click loot marker");
            helper.m_246336_(level.m_7702_(pos) == null, "mineable stump must not create a BlockEntity");
            helper.m_177412_();
        } catch (Throwable t) {
            // Catching Throwable sends any failure, including an error thrown by the checks above,
            // to m_177284_ with its text, so nothing escapes run.
            helper.m_177284_("Phase-5 field loot integration failed: " + t);
        }
    }
}
