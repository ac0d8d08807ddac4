// Stand-in for net.minecraft.client.resources.model.BakedModel (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A baked model: its quads by cull face (null for the unculled ones), its particle sprite and
 * lighting flags. The forms with model data and a render type are the loader's additions; the
 * data is passed through untyped here.
 */
public interface BakedModel {
    List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random);

    boolean m_7541_();

    boolean m_7539_();

    boolean m_7547_();

    boolean m_7521_();

    TextureAtlasSprite m_6160_();

    default List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, Object data,
            RenderType renderType) {
        return m_213637_(state, side, random);
    }

    default TextureAtlasSprite getParticleIcon(Object data) {
        return m_6160_();
    }
}
