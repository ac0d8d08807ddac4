// Stand-in for net.minecraft.world.level.levelgen.placement.InSquarePlacement (outside code that cannot be had here); the type the pack's data names as minecraft:in_square.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/** Moves the position to a random column of its chunk (0..15 added to x and z). */
public class InSquarePlacement extends PlacementModifier {
    private static final InSquarePlacement INSTANCE = new InSquarePlacement();
    static final Codec<InSquarePlacement> CODEC = Codec.unit(() -> INSTANCE);
    static final PlacementModifierType<InSquarePlacement> TYPE = () -> CODEC;

    @Override
    public Stream<BlockPos> m_213676_(PlacementContext context, RandomSource random, BlockPos pos) {
        int x = random.m_188503_(16) + pos.m_123341_();
        int z = random.m_188503_(16) + pos.m_123343_();
        return Stream.of(new BlockPos(x, pos.m_123342_(), z));
    }

    @Override
    public PlacementModifierType<?> m_183327_() {
        return TYPE;
    }
}
