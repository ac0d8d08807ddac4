// Stand-in for de.ixvenia.dtccore.api.DamageAssemblyResolver (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Finds the master position of a multi-block assembly (a door, a hatch): all its positions share
 * the HP kept at the master.
 */
@FunctionalInterface
public interface DamageAssemblyResolver {
    BlockPos master(ServerLevel level, BlockPos pos, BlockState state);
}
