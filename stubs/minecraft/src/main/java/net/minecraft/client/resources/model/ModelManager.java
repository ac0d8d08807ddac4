// Stand-in for net.minecraft.client.resources.model.ModelManager (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;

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

    /** What a model load hands on to be applied: the baked models and the atlases they were baked against. */
    public record ReloadState(Map<ResourceLocation, BakedModel> models, Map<ResourceLocation, AtlasSet.StitchResult> atlases) {
    }

    /** loadModels: the models the bakery baked against the stitched atlases, ready to be applied. */
    private ReloadState m_245476_(ProfilerFiller profiler, Map<ResourceLocation, AtlasSet.StitchResult> atlases,
            ModelBakery bakery) {
        profiler.push("baking");
        Map<ResourceLocation, BakedModel> models = Map.copyOf(bakery.m_119251_());
        profiler.pop();
        return new ReloadState(models, atlases);
    }

    public BakedModel getModel(ResourceLocation id) {
        return bakedRegistry.getOrDefault(id, missingModel);
    }

    public BakedModel m_119409_() {
        return missingModel;
    }
}
