// Stand-in for net.minecraft.world.level.levelgen.feature.stateproviders.SimpleStateProvider (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.feature.stateproviders;

import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** Always the same block state, read from the "state" field. */
public class SimpleStateProvider extends BlockStateProvider {
    /** CODEC. */
    public static final Codec<SimpleStateProvider> f_68785_ = BlockState.f_61039_.fieldOf("state")
            .xmap(SimpleStateProvider::new, provider -> provider.state).codec();
    private static final ResourceLocation TYPE = ResourceLocation.parse("minecraft:simple_state_provider");

    private final BlockState state;

    protected SimpleStateProvider(BlockState state) {
        this.state = state;
    }

    @Override
    public BlockState m_213972_(RandomSource random, BlockPos pos) {
        return state;
    }

    @Override
    ResourceLocation typeId() {
        return TYPE;
    }
}
