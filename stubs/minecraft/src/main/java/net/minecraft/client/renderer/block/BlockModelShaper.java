// Stand-in for net.minecraft.client.renderer.block.BlockModelShaper (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** The model of each block state, and the model id a block state is baked under. */
public class BlockModelShaper {
    private final ModelManager modelManager;
    private final Map<BlockState, BakedModel> modelByStateCache = new HashMap<>();

    public BlockModelShaper(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    /** The model id of a state: the block's id with its properties ("facing=north,lit=true") as variant. */
    public static ModelResourceLocation m_110895_(BlockState state) {
        StringBuilder variant = new StringBuilder();
        for (Map.Entry<Property<?>, Comparable<?>> entry : state.getValues().entrySet()) {
            if (variant.length() > 0) {
                variant.append(',');
            }
            variant.append(propertyValue(entry.getKey(), entry.getValue()));
        }
        return new ModelResourceLocation(BuiltInRegistries.BLOCK.getKey(state.getBlock()), variant.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String propertyValue(Property property, Comparable value) {
        return property.getName() + "=" + property.getName(value);
    }

    public void put(BlockState state, BakedModel model) {
        modelByStateCache.put(state, model);
    }

    public BakedModel m_110893_(BlockState state) {
        BakedModel model = modelByStateCache.get(state);
        return model == null ? modelManager.m_119409_() : model;
    }
}
