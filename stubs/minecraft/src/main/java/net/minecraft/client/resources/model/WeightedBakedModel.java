// Stand-in for net.minecraft.client.resources.model.WeightedBakedModel (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** Several models with weights; each request picks one by a long drawn from the random source. */
public class WeightedBakedModel implements BakedModel {
    /** One model with its weight. */
    public record Entry(BakedModel model, int weight) {
    }

    private final List<Entry> list;
    private final int totalWeight;
    private final BakedModel wrapped;

    public WeightedBakedModel(List<Entry> list) {
        if (list.isEmpty()) {
            throw new IllegalArgumentException("No models");
        }
        this.list = List.copyOf(list);
        int total = 0;
        for (Entry entry : list) {
            total += entry.weight();
        }
        this.totalWeight = total;
        this.wrapped = list.get(0).model();
    }

    public List<Entry> entries() {
        return new ArrayList<>(list);
    }

    /** The model whose weight span holds the value (0 .. total weight - 1). */
    public BakedModel pick(int value) {
        int left = value;
        for (Entry entry : list) {
            left -= entry.weight();
            if (left < 0) {
                return entry.model();
            }
        }
        // A value past the total weight gives the first model here, whereas the game's weighted
        // pick finds no entry and its getQuads then returns no quads.
        return wrapped;
    }

    @Override
    public List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random) {
        return pick(Math.abs((int) random.m_188505_()) % totalWeight).m_213637_(state, side, random);
    }

    @Override
    public boolean m_7541_() {
        return wrapped.m_7541_();
    }

    @Override
    public boolean m_7539_() {
        return wrapped.m_7539_();
    }

    @Override
    public boolean m_7547_() {
        return wrapped.m_7547_();
    }

    @Override
    public boolean m_7521_() {
        return wrapped.m_7521_();
    }

    @Override
    public TextureAtlasSprite m_6160_() {
        return wrapped.m_6160_();
    }
}
