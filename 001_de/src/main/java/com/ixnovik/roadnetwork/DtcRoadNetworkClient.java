/*
 * Registers the road sign block entity renderer on the mod event bus, only on the client
 * distribution.
 */
package com.ixnovik.roadnetwork;

import com.ixnovik.roadnetwork.roadsign.RoadSignBlocks;
import com.ixnovik.roadnetwork.roadsign.client.RoadSignRenderer;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = DtcRoadNetwork.MOD_ID, value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class DtcRoadNetworkClient {
    private DtcRoadNetworkClient() {
    }

    @SubscribeEvent
    public static void registerRenderers(final EntityRenderersEvent.RegisterRenderers renderers) {
        // The raw cast lets the registered type fit the generic renderer registration, and
        // RoadSignRenderer's constructor serves as the renderer factory.
        renderers.registerBlockEntityRenderer((BlockEntityType) RoadSignBlocks.ROAD_SIGN_TYPE.get(), RoadSignRenderer::new);
    }
}
