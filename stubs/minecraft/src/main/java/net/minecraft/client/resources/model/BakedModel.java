// Stand-in for net.minecraft.client.resources.model.BakedModel (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.ChunkRenderTypeSet;
import net.minecraftforge.client.model.data.ModelData;

/**
 * A baked model: its quads by cull face (null for the unculled ones), its particle sprite and
 * lighting flags. The forms with model data and a render type are the loader's additions.
 */
public interface BakedModel {
    List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random);

    boolean m_7541_();

    boolean m_7539_();

    boolean m_7547_();

    boolean m_7521_();

    TextureAtlasSprite m_6160_();

    /** The quads for the render type; a model without layers of its own gives the same quads to every layer. */
    default List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data,
            RenderType renderType) {
        return m_213637_(state, side, random);
    }

    default TextureAtlasSprite getParticleIcon(ModelData data) {
        return m_6160_();
    }

    /** The data this model wants at a position: the given data, unchanged, unless a model adds its own. */
    default ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData modelData) {
        return modelData;
    }

    /** The chunk layers the model draws into: none named here, so the block's own layer is used. */
    default ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
        // This stub gives an empty set; Forge's default instead returns the block's layers
        // registered with ItemBlockRenderTypes.
        return ChunkRenderTypeSet.none();
    }
}
