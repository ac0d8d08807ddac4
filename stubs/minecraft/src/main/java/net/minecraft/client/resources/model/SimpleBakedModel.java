// Stand-in for net.minecraft.client.resources.model.SimpleBakedModel (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.resources.model;

import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** A model with fixed quads: unculled ones and one list per cull face. */
public class SimpleBakedModel implements BakedModel {
    protected final List<BakedQuad> f_119480_;
    protected final Map<Direction, List<BakedQuad>> f_119481_;
    protected final boolean f_119482_;
    protected final boolean f_119483_;
    protected final boolean f_119484_;
    protected final TextureAtlasSprite f_119485_;

    public SimpleBakedModel(List<BakedQuad> unculledFaces, Map<Direction, List<BakedQuad>> culledFaces,
            boolean hasAmbientOcclusion, boolean usesBlockLight, boolean isGui3d, TextureAtlasSprite particleIcon) {
        // Copies both collections, so the model keeps its own unmodifiable lists and a null entry
        // fails here, whereas the game's SimpleBakedModel keeps the lists it was given.
        this.f_119480_ = List.copyOf(unculledFaces);
        this.f_119481_ = Map.copyOf(culledFaces);
        this.f_119482_ = hasAmbientOcclusion;
        this.f_119484_ = usesBlockLight;
        this.f_119483_ = isGui3d;
        this.f_119485_ = particleIcon;
    }

    @Override
    public List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random) {
        return side == null ? f_119480_ : f_119481_.getOrDefault(side, List.of());
    }

    @Override
    public boolean m_7541_() {
        return f_119482_;
    }

    @Override
    public boolean m_7539_() {
        return f_119483_;
    }

    @Override
    public boolean m_7547_() {
        return f_119484_;
    }

    @Override
    public boolean m_7521_() {
        return false;
    }

    @Override
    public TextureAtlasSprite m_6160_() {
        return f_119485_;
    }
}
