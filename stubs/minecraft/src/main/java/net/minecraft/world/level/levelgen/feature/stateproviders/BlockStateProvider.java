// Stand-in for net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.feature.stateproviders;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** Picks the block state to place at a position; written as {"type": ..., fields}. The kind known here is simple_state_provider. */
public abstract class BlockStateProvider {
    /** CODEC. */
    public static final Codec<BlockStateProvider> f_68747_ = ResourceLocation.f_135803_.<ResourceLocation>comapFlatMap(
            id -> codecOf(id) != null ? DataResult.success(id)
                    : DataResult.error(() -> "Unknown block state provider type: " + id),
            id -> id).dispatch(BlockStateProvider::typeId, BlockStateProvider::codecOf);

    /** getState. */
    public abstract BlockState m_213972_(RandomSource random, BlockPos pos);

    /** The id the kind is written under. */
    abstract ResourceLocation typeId();

    /** The codec of a kind, or null for an unknown one (looked up on use, so no kind depends on load order). */
    private static Codec<? extends BlockStateProvider> codecOf(ResourceLocation id) {
        return switch (id.toString()) {
            // Only this one kind is known, whereas Minecraft looks up every registered block state
            // provider type in its registry.
            case "minecraft:simple_state_provider" -> SimpleStateProvider.f_68785_;
            default -> null;
        };
    }
}
