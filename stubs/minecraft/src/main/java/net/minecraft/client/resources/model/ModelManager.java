// Stand-in for net.minecraft.client.resources.model.ModelManager (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.resources.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.block.Block;

/** The baked models by id, with the missing model for ids that have none. */
public class ModelManager {
    /** Where the loader hears a bake finish (its ModifyBakingResult): the baked models, which it may replace. */
    private static volatile BiConsumer<Map<ResourceLocation, BakedModel>, ModelBakery> bakeHook = (models, bakery) -> {
    };

    private final Map<ResourceLocation, BakedModel> bakedRegistry = new HashMap<>();
    private BakedModel missingModel;

    public static void setBakeHook(BiConsumer<Map<ResourceLocation, BakedModel>, ModelBakery> hook) {
        bakeHook = hook;
    }

    /** Takes the models of a finished bake. */
    public void apply(Map<ResourceLocation, BakedModel> models, BakedModel missingModel) {
        bakedRegistry.clear();
        bakedRegistry.putAll(models);
        this.missingModel = missingModel;
    }

    /** What a model load hands on to be applied: the baked models and the atlases they were baked against. */
    public record ReloadState(Map<ResourceLocation, BakedModel> models, Map<ResourceLocation, AtlasSet.StitchResult> atlases) {
    }

    /**
     * A reload over the resources: the block atlas is stitched (textures/block and textures/item, and the sources of
     * atlases/blocks.json), every registered block's states and the additional models are baked, the models are
     * loaded (where the loader may change them) and applied, with a model of the missing sprite as the missing model.
     */
    public ReloadState reload(ResourceManager resources, Collection<ResourceLocation> additionalModels) {
        // Stitches, bakes and applies within this one call on the calling thread, whereas the
        // game's ModelManager is a reload listener whose reload returns a future, prepares on
        // background executors and applies later.
        AtlasSet.StitchResult blocks = AtlasSet.stitch(resources, TextureAtlas.f_118259_, "blocks",
                List.of("block", "item"));
        ModelBakery bakery = new ModelBakery(resources, id -> id == null ? blocks.m_247223_() : blocks.m_245551_(id));
        for (Block block : BuiltInRegistries.BLOCK) {
            bakery.bakeBlock(BuiltInRegistries.BLOCK.getKey(block), block.m_49965_().m_61056_());
        }
        for (ResourceLocation model : additionalModels) {
            bakery.bakeModel(model, BlockModelRotation.X0_Y0);
        }
        ReloadState state = m_245476_(InactiveProfiler.f_18554_, Map.of(TextureAtlas.f_118259_, blocks), bakery);
        // The missing model here has no quads and carries only the missing sprite as its particle
        // icon, whereas the game bakes its missing model as a textured cube.
        apply(state.models(), new SimpleBakedModel(List.of(), Map.of(), false, true, false, blocks.m_247223_()));
        return state;
    }

    /** loadModels: the models the bakery baked against the stitched atlases, ready to be applied. */
    private ReloadState m_245476_(ProfilerFiller profiler, Map<ResourceLocation, AtlasSet.StitchResult> atlases,
            ModelBakery bakery) {
        profiler.push("baking");
        Map<ResourceLocation, BakedModel> models = new HashMap<>(bakery.m_119251_());
        bakeHook.accept(models, bakery);
        profiler.pop();
        return new ReloadState(Map.copyOf(models), atlases);
    }

    public BakedModel getModel(ResourceLocation id) {
        return bakedRegistry.getOrDefault(id, missingModel);
    }

    public BakedModel m_119409_() {
        return missingModel;
    }
}
