// Stand-in for net.minecraft.world.level.levelgen.placement.CountPlacement (outside code that cannot be had here); the type the pack's data names as minecraft:count.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProvider;

/** The position as many times as the count (a number or an int provider) samples. */
public class CountPlacement extends PlacementModifier {
    /**
     * Minecraft's codec limits the count to 0 through 256; this one adds no such range.
     */
    static final Codec<CountPlacement> CODEC = IntProvider.f_146531_.fieldOf("count")
            .xmap(CountPlacement::new, placement -> placement.count).codec();
    static final PlacementModifierType<CountPlacement> TYPE = () -> CODEC;

    private final IntProvider count;

    private CountPlacement(IntProvider count) {
        this.count = count;
    }

    @Override
    public Stream<BlockPos> m_213676_(PlacementContext context, RandomSource random, BlockPos pos) {
        return IntStream.range(0, count.m_214085_(random)).mapToObj(i -> pos);
    }

    @Override
    public PlacementModifierType<?> m_183327_() {
        return TYPE;
    }
}
