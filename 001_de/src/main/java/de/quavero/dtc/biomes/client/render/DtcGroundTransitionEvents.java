/*
 * Registers five custom atlas sprite source types during client mod construction and stores each
 * returned handle in its source class's static TYPE field. enqueueWork moves the registration out
 * of the parallel construction dispatch and onto Forge's serialized work queue.
 */
package de.quavero.dtc.biomes.client.render;

import de.quavero.dtc.biomes.client.render.port211.SpriteSourceTypes201;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLConstructModEvent;

@Mod.EventBusSubscriber(modid = "b7_biomes", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class DtcGroundTransitionEvents {

    private DtcGroundTransitionEvents() {
    }

    @SubscribeEvent
    public static void onConstruct(FMLConstructModEvent event) {
        event.enqueueWork(DtcGroundTransitionEvents::registerSpriteSources);
    }

    static void registerSpriteSources() {
        // Each type is registered under its class's TYPE_ID with the codec taken from its
        // MAP_CODEC. Until this work runs, the TYPE fields keep their initial values.
        DtcGroundTransitionSource.TYPE = SpriteSourceTypes201.register(
                DtcGroundTransitionSource.TYPE_ID,
                DtcGroundTransitionSource.MAP_CODEC.codec());
        DtcStoneSideSource.TYPE = SpriteSourceTypes201.register(
                DtcStoneSideSource.TYPE_ID,
                DtcStoneSideSource.MAP_CODEC.codec());
        DtcBaseGroundSideSource.TYPE = SpriteSourceTypes201.register(
                DtcBaseGroundSideSource.TYPE_ID,
                DtcBaseGroundSideSource.MAP_CODEC.codec());
        DtcWholeGroundSideSource.TYPE = SpriteSourceTypes201.register(
                DtcWholeGroundSideSource.TYPE_ID,
                DtcWholeGroundSideSource.MAP_CODEC.codec());
        DtcGroundOverlaySource.TYPE = SpriteSourceTypes201.register(
                DtcGroundOverlaySource.TYPE_ID,
                DtcGroundOverlaySource.MAP_CODEC.codec());
    }
}
