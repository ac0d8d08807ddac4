// Stand-in for net.minecraft.world.level.levelgen.placement.PlacementModifier (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/** Turns one position into the positions a feature is placed at (more, moved, or none). */
public abstract class PlacementModifier {
    /** getPositions. */
    public abstract Stream<BlockPos> m_213676_(PlacementContext context, RandomSource random, BlockPos pos);

    /** type. */
    public abstract PlacementModifierType<?> m_183327_();
}
