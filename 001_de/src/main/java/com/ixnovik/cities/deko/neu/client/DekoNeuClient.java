/*
 * Hooks the Neu container's client side into the mod event bus. One listener binds
 * NeuContainerRenderer to the container block entity type, and the other hands the part models to
 * NeuModels for registration.
 */
package com.ixnovik.cities.deko.neu.client;

import com.ixnovik.cities.deko.neu.DekoNeu;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.IEventBus;

/** Client-side registration for the Neu container. */
@OnlyIn(Dist.CLIENT)
public final class DekoNeuClient {
    private DekoNeuClient() {}

    public static void init(IEventBus modBus) {
        modBus.addListener(DekoNeuClient::renderers);
        modBus.addListener(NeuModels::register);
    }

    private static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(DekoNeu.CONTAINER.get(), NeuContainerRenderer::new);
    }
}
