// Stand-in for net.minecraft.client.resources.model.ModelManager (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** The baked models by id, with the missing model for ids that have none. */
public class ModelManager {
    private final Map<ResourceLocation, BakedModel> bakedRegistry = new HashMap<>();
    private BakedModel missingModel;

    /** Takes the models of a finished bake. */
    public void apply(Map<ResourceLocation, BakedModel> models, BakedModel missingModel) {
        bakedRegistry.clear();
        bakedRegistry.putAll(models);
        this.missingModel = missingModel;
    }

    public BakedModel getModel(ResourceLocation id) {
        return bakedRegistry.getOrDefault(id, missingModel);
    }

    public BakedModel m_119409_() {
        return missingModel;
    }
}
