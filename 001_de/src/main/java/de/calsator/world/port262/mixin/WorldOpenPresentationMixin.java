/*
 * Changes two points in the world-opening flow for experimental settings. At creation, the
 * confirmation step is skipped under the conditions below and the continuation runs directly. At
 * load, the world data from the second read of the stem's data accessor gets
 * withConfirmedWarning(true) when it meets matching conditions. Both paths compare against
 * Lifecycle.experimental() by identity.
 */
package de.calsator.world.port262.mixin;

import com.mojang.serialization.Lifecycle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.server.WorldStem;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.level.storage.WorldData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WorldOpenFlows.class)
abstract class WorldOpenPresentationMixin {
    @Inject(method = "m_269260_", at = @At("HEAD"), cancellable = true)
    private static void b7$createManagedWorld(Minecraft minecraft, CreateWorldScreen screen, Lifecycle lifecycle,
            Runnable callback, boolean confirmed, CallbackInfo info) {
        // Only an unconfirmed call with the experimental lifecycle is short-circuited, and only
        // when the boolean reached through the screen's accessor chain is false. Cancelling skips
        // the original handling, and callback.run() continues as if the user had confirmed.
        if (!confirmed
                && lifecycle == Lifecycle.experimental()
                && !screen.m_267748_().m_267573_().f_244272_().m_247070_()) {
            info.cancel();
            callback.run();
        }
    }

    /**
     * ordinal = 1 redirects only the second call to that accessor in doLoadLevel, and the first
     * call runs unchanged.
     */
    @Redirect(
            method = "doLoadLevel(Lnet/minecraft/client/gui/screens/Screen;Ljava/lang/String;ZZZ)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/WorldStem;f_206895_()Lnet/minecraft/world/level/storage/WorldData;",
                    ordinal = 1
            )
    )
    private WorldData b7$reopenManagedWorld(WorldStem worldStem) {
        // The redirect must still make the original call and return its result, because
        // doLoadLevel goes on to use that value.
        WorldData worldData = worldStem.f_206895_();
        // Data that is already confirmed, not experimental, not a PrimaryLevelData, or whose
        // accessor chain yields true passes through untouched.
        if (worldData instanceof PrimaryLevelData primaryLevelData
                && !primaryLevelData.hasConfirmedExperimentalWarning()
                && primaryLevelData.m_5754_() == Lifecycle.experimental()
                && !primaryLevelData.m_246337_().m_247070_()) {
            primaryLevelData.withConfirmedWarning(true);
        }
        return worldData;
    }
}
