/*
 * Swaps selected quads of a wrapped block model for variants that depend on the block's position.
 * getModelData first lets the wrapped model build its data, then attaches the block position,
 * unless the position is null or the MESHED entry reports the quads as already remapped. getQuads
 * reads that position back and looks each quad up in the table. Quads found there are replaced by
 * the WangQuad's pick for the cell coordinates, and all others pass through unchanged. Without a
 * stored position nothing is replaced.
 */
package de.quavero.dtc.biomes.client.render;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.BakedModelWrapper;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.client.model.data.ModelProperty;

import org.jspecify.annotations.Nullable;

final class DtcWangBlockStateModel extends BakedModelWrapper<BakedModel> {

    /** Position of the rendered block, stored as an immutable copy. */
    private static final ModelProperty<BlockPos> POSITION = new ModelProperty<>();

    /**
     * Maps quads of the template to their variant sets. Quads absent from the map are rendered as
     * the template gives them.
     */
    private final Map<BakedQuad, DtcWangWalls.WangQuad> table;

    DtcWangBlockStateModel(BakedModel template, Map<BakedQuad, DtcWangWalls.WangQuad> table) {
        super(template);
        this.table = table;
    }

    @Override
    public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData data) {
        // The wrapped model's data is built first, so its own entries, including MESHED, remain in
        // whatever this method returns.
        ModelData upstream = this.originalModel.getModelData(level, pos, state, data);
        // With no position there is no cell to pick a variant for, so nothing is added.
        if (pos == null) {
            return upstream;
        }
        // quads already remapped by the biome-aware model are left as they are
        DtcBiomeAwareBlockStateModel.Meshed meshed = upstream.get(DtcBiomeAwareBlockStateModel.MESHED);
        if (meshed != null && meshed.remapped()) {
            return upstream;
        }
        return upstream.derive().with(POSITION, pos.m_7949_()).build();
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side,
                                    RandomSource rand, ModelData data, @Nullable RenderType layer) {
        List<BakedQuad> quads = super.getQuads(state, side, rand, data, layer);
        BlockPos cell = data.get(POSITION);
        // An empty quad list or a missing position leaves the template output untouched.
        if (cell == null || quads.isEmpty()) {
            return quads;
        }
        int cx = cell.m_123341_();
        int cy = cell.m_123342_();
        int cz = cell.m_123343_();

        List<BakedQuad> mapped = null;
        // fast path: a single-quad mesh needs no remap list
        if (quads.size() == 1) {
            DtcWangWalls.WangQuad remapped = this.table.get(quads.get(0));
            if (remapped == null) {
                return quads;
            }
            // The one-element result comes from the WangQuad's per-index singletons array, so this
            // path allocates no list per call.
            return remapped.singletons[remapped.index(cx, cy, cz)];
        }
        for (int i = 0; i < quads.size(); i++) {
            BakedQuad quad = quads.get(i);
            DtcWangWalls.WangQuad remapped = this.table.get(quad);
            if (remapped == null) {
                if (mapped != null) {
                    mapped.add(quad);
                }
                continue;
            }
            // The list is created only at the first remapped quad and seeded with the quads before
            // it. For example, with [a, b, c] where only b is in the table, it becomes [a], then
            // [a, b'], then [a, b', c].
            if (mapped == null) {
                mapped = new ArrayList<>(quads.size());
                mapped.addAll(quads.subList(0, i));
            }
            mapped.add(remapped.select(cx, cy, cz));
        }
        // When no quad matched, the template's own list is returned unchanged.
        return mapped == null ? quads : mapped;
    }
}
