// Stand-in for net.minecraft.client.resources.model.ModelBakery (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.resources.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Collects baked models by id during a bake. */
public class ModelBakery {
    private final Map<ResourceLocation, BakedModel> bakedTopLevelModels = new HashMap<>();

    public void bake(ResourceLocation id, BakedModel model) {
        bakedTopLevelModels.put(id, model);
    }

    public Map<ResourceLocation, BakedModel> m_119251_() {
        return Collections.unmodifiableMap(bakedTopLevelModels);
    }
}
