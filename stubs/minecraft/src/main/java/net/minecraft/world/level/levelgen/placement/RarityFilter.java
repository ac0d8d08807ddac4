// Stand-in for net.minecraft.world.level.levelgen.placement.RarityFilter (outside code that cannot be had here); the type the pack's data names as minecraft:rarity_filter.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/** Keeps the position once in "chance" times on average. */
public class RarityFilter extends PlacementFilter {
    static final Codec<RarityFilter> CODEC = Codec.intRange(1, Integer.MAX_VALUE).fieldOf("chance")
            .xmap(RarityFilter::new, filter -> filter.chance).codec();
    static final PlacementModifierType<RarityFilter> TYPE = () -> CODEC;

    private final int chance;

    private RarityFilter(int chance) {
        this.chance = chance;
    }

    @Override
    protected boolean m_213917_(PlacementContext context, RandomSource random, BlockPos pos) {
        return random.m_188501_() < 1.0F / chance;
    }

    @Override
    public PlacementModifierType<?> m_183327_() {
        return TYPE;
    }
}
