package com.ixnovik.cities.b7;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * In-pool vision: when the camera is under water inside a contained pool
 * (see {@link PoolWater#isPoolWater}), the fog is tinted green and its far
 * distance is capped at {@link PoolWater#FOG_END}.
 */
@Mod.EventBusSubscriber(modid = "b7_cities", value = Dist.CLIENT)
public final class PoolWaterFog {

    private PoolWaterFog() {}

    /**
     * True only when the camera's fog type is water, a client level exists and the block at the
     * camera counts as pool water.
     */
    private static boolean inPool(Camera camera) {
        if (!PoolWater.ENABLED || camera == null || camera.m_167685_() != FogType.WATER) {
            return false;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return false;
        }
        try { // lookup failures count as not in a pool
            return PoolWater.isPoolWater(level, BlockPos.m_274446_(camera.m_90583_()));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    @SubscribeEvent
    public static void fogColor(ViewportEvent.ComputeFogColor event) {
        // This event carries no fog type of its own, so the water check comes solely from the
        // camera.
        if (inPool(event.getCamera())) {
            event.setRed(PoolWater.FOG_RED);
            event.setGreen(PoolWater.FOG_GREEN);
            event.setBlue(PoolWater.FOG_BLUE);
        }
    }

    @SubscribeEvent
    public static void fog(ViewportEvent.RenderFog event) {
        if (event.getType() == FogType.WATER && inPool(event.getCamera())) {
            event.setNearPlaneDistance(-2.0F);
            // Keeps an already shorter far distance rather than raising it to FOG_END.
            event.setFarPlaneDistance(Math.min(event.getFarPlaneDistance(), PoolWater.FOG_END));
            // The edited plane distances take effect only when the event is cancelled.
            event.setCanceled(true);
        }
    }
}
