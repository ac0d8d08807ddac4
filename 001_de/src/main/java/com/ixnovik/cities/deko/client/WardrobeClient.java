/*
 * Connects the Old Wardrobe to the client. init adds two mod-bus listeners: one registers
 * OldWardrobeRenderer for the wardrobe block entity, and the other asks StandaloneModels to load
 * every WardrobeMotion.MODELS path. KEYS maps each path to its StandaloneModels key once at class
 * load. model uses the same map, so the renderer looks up exactly the keys registered here.
 */
package com.ixnovik.cities.deko.client;

import com.ixnovik.cities.deko.DekoWardrobe;
import com.ixnovik.cities.deko.block.WardrobeMotion;

import de.calsator.world.port211.client.StandaloneModels;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.eventbus.api.IEventBus;

import org.jspecify.annotations.Nullable;

/** Client wiring for the Old Wardrobe: renderer and extra-model registration. */
public final class WardrobeClient {

    /**
     * Filled only by the static block below and read afterwards; its keys are exactly the
     * WardrobeMotion.MODELS paths.
     */
    private static final Map<String, ResourceLocation> KEYS = new HashMap<>();

    static {
        for (final String path : WardrobeMotion.MODELS) {
            KEYS.put(path, StandaloneModels.key(path));
        }
    }

    private WardrobeClient() {
    }

    public static void init(final IEventBus modBus) {
        modBus.addListener(WardrobeClient::renderers);
        modBus.addListener(WardrobeClient::models);
    }

    private static void renderers(final EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(
            DekoWardrobe.BLOCK_ENTITY.get(), OldWardrobeRenderer::new);
    }

    private static void models(final ModelEvent.RegisterAdditional event) {
        // Registers every key in KEYS, so each moving-part model is requested before models are
        // loaded.
        StandaloneModels.register(event, KEYS.values());
    }

    /** The baked model for a moving-part model path, or null if it is not available. */
    @Nullable
    static BakedModel model(final String path) {
        // Only paths listed in WardrobeMotion.MODELS have a key here and were registered through
        // models.
        return StandaloneModels.get(KEYS.get(path));
    }
}
