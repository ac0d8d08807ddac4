// Stand-in for com.ixnovik.immersiveloot.MachineLoot (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.immersiveloot;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Loot in tall machines: a ray that hits the lower half of a registered two-block machine is
 * moved to the upper half, where the machine keeps its loot. Other hits stay as they are.
 */
public final class MachineLoot {
    private static final Set<Block> TALL_MACHINES = ConcurrentHashMap.newKeySet();

    private MachineLoot() {}

    public static void registerTallMachine(Block block) {
        TALL_MACHINES.add(block);
    }

    public static BlockHitResult extend(BlockGetter getter, Vec3 start, Vec3 end, BlockHitResult result) {
        if (getter == null || result == null) return result;
        BlockPos hit = result.m_82425_();
        Block block = getter.m_8055_(hit).m_60734_();
        if (!TALL_MACHINES.contains(block)) return result;
        BlockPos above = hit.m_7494_();
        return getter.m_8055_(above).m_60734_() == block ? result.m_82430_(above) : result;
    }
}
