/*
 * Clears the client's session-scoped HUD state for radar, POI tier and trader hatch replies
 * whenever the client logs in.
 */
package de.quavero.settlements.runtime.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "b7_settlements", value = Dist.CLIENT)
public final class B7RadarNeu {
    private B7RadarNeu() {}

    /** Drop session-scoped HUD hints when the client logs in. */
    @SubscribeEvent
    public static void betreten(ClientPlayerNetworkEvent.LoggingIn evt) {
        // Each reset drops state left over from the previous session, so nothing from the old
        // world is shown after joining a new one.
        ClientRadarState.reset();
        ClientPoiTierHudState.reset();
        ClientTraderHatchReplyState.reset();
    }
}
