/*
 * Replaces baked block models after model baking, so the listed ground and branch blocks render
 * with biome-aware sprites. The handler collects every block state's baked model and wraps the
 * states shouldWrap accepts in DtcBiomeAwareBlockStateModel. It then lets DtcWangWalls install its
 * models, and finally writes each state whose model changed back into the event's model map.
 * Without a stitched blocks atlas nothing is changed; with an empty sprite remapper only the Wang
 * walls are installed.
 */
package de.quavero.dtc.biomes.client.render;

import com.mojang.logging.LogUtils;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "b7_biomes", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class DtcBiomeVisualModelEvents {
    private static final Set<String> VANILLA_BLOCK_PATHS = Set.of(
            "grass_block", "dirt", "coarse_dirt", "podzol", "gravel", "stone", "cobblestone",
            "mossy_cobblestone", "tuff", "basalt", "blackstone", "deepslate", "sand", "red_sand", "sandstone", "red_sandstone",
            "terracotta", "gray_terracotta", "brown_terracotta", "orange_terracotta", "snow", "snow_block", "moss_block",
            "spruce_log", "spruce_wood", "oak_log", "oak_wood");

    private static final Set<String> DYNAMIC_TREES_GROUND_PATHS = Set.of(
            "rooty_grass_block", "rooty_dirt", "rooty_coarse_dirt", "rooty_podzol", "rooty_moss_block", "rooty_gravel",
            "rooty_stone", "rooty_deepslate", "rooty_sand", "rooty_red_sand", "rooty_terracotta", "rooty_brown_terracotta",
            "rooty_orange_terracotta");

    private DtcBiomeVisualModelEvents() {
    }

    /**
     * LOWEST priority runs this after other subscribers to the same event, so it wraps whatever
     * models they left in the map.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onModifyBakingResult(ModelEvent.ModifyBakingResult event) {
        var blockSprites = DtcBakeAtlases.blockSprites();
        if (blockSprites == null) {
            LogUtils.getLogger().warn(
                    "DTC biome bake: no stitched blocks atlas available (DtcModelManagerAtlasMixin not applied)"
                            + "; biome ground and Wang walls stay vanilla");
            return;
        }
        mem("start", event.getModels().size());
        Map<BlockState, BakedModel> stateModels = blockStateModels(event.getModels());
        mem("blockStateModels", stateModels.size());
        // Snapshot of the original models, compared by identity in the finally block.
        var originals = new IdentityHashMap<BlockState, BakedModel>(stateModels);
        try {
            DtcBiomeSpriteRemapper remapper = DtcBiomeSpriteRemapper.bake(blockSprites);
            // Logs 1 for a usable remapper and 0 for an empty one.
            mem("remapper", remapper.isEmpty() ? 0 : 1);
            if (remapper.isEmpty()) {
                DtcWangWalls.install(stateModels, blockSprites);
                // The finally block still runs after this return, so the Wang wall models are
                // written back.
                return;
            }

            // The result is passed to every wrapper; when it is false, the log line states that
            // native contacts are disabled.
            boolean nativeProof = DtcNativeGroundModelProof.verify(stateModels);
            mem("nativeProof", nativeProof ? 1 : 0);
            LogUtils.getLogger().info("DTC native boundary baked-model contract: {}",
                    nativeProof ? "verified" : "unsupported; native contacts disabled");

            // A single-element array lets the lambda count the wrapped states.
            int[] wrapped = {0};
            stateModels.replaceAll((state, model) -> {
                if (!shouldWrap(state)) {
                    return model;
                }
                wrapped[0]++;
                return new DtcBiomeAwareBlockStateModel(model, remapper, nativeProof);
            });
            mem("wrapped", wrapped[0]);
            DtcWangWalls.install(stateModels, blockSprites);
            mem("wangWalls", stateModels.size());
        } finally {
            // Write every replaced state model back into the baked model map.
            var modelsMap = event.getModels();
            stateModels.forEach((state, model) -> {
                // A state that DtcWangWalls added is absent from originals, so get returns null
                // and its model is written as well. Because this runs in finally, replacements
                // made before an exception are also written.
                if (originals.get(state) != model) {
                    // Keyed by the model location BlockModelShaper builds for the state, the same
                    // key blockStateModels used when reading.
                    modelsMap.put(BlockModelShaper.m_110895_(state), model);
                }
            });
        }
    }

    /**
     * Logs used heap in MiB, computed as total minus free memory shifted right by 20 bits, next to
     * a count chosen by the caller.
     */
    private static void mem(String tag, long n) {
        Runtime rt = Runtime.getRuntime();
        LogUtils.getLogger().info("DTC biome bake {} n={} heapUsedMB={}", tag, n,
                (rt.totalMemory() - rt.freeMemory()) >> 20);
    }

    /** Collects the baked model of every registered block state that has one. */
    private static Map<BlockState, BakedModel> blockStateModels(Map<ResourceLocation, BakedModel> models) {
        // The LinkedHashMap keeps registry and state order for the replaceAll pass.
        Map<BlockState, BakedModel> stateModels = new LinkedHashMap<>();
        for (Block block : BuiltInRegistries.f_256975_) {
            for (BlockState state : block.m_49965_().m_61056_()) {
                BakedModel model = models.get(BlockModelShaper.m_110895_(state));
                if (model != null) {
                    stateModels.put(state, model);
                }
            }
        }
        return stateModels;
    }

    private static boolean shouldWrap(BlockState state) {
        return shouldWrapId(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()));
    }

    /**
     * Vanilla ids match only the vanilla set, and this mod's own ids never match. A DynamicTrees
     * rooty ground id matches, and any other id, DynamicTrees included, matches only as a spruce
     * or oak branch path. So "othermod:dark_oak_branch" is wrapped while "minecraft:oak_branch" is
     * not.
     */
    static boolean shouldWrapId(ResourceLocation id) {
        if (id.m_135827_().equals("minecraft")) {
            return VANILLA_BLOCK_PATHS.contains(id.m_135815_());
        }
        // Outside vanilla: DynamicTrees rooty ground plus spruce/oak branch blocks of any other mod.
        if (id.m_135827_().equals("b7_biomes")) {
            return false;
        }
        if (id.m_135827_().equals("dynamictrees") && DYNAMIC_TREES_GROUND_PATHS.contains(id.m_135815_())) {
            return true;
        }
        String path = id.m_135815_();
        return path.equals("spruce_branch") || path.endsWith("_spruce_branch")
                || path.equals("oak_branch") || path.endsWith("_oak_branch");
    }
}
