/*
 * Cancels the renderNewWorldProgress handler of RuntimeClientRegistration at its head, so none of
 * its body runs. require, expect and allow set to 1 demand exactly one injection point, and
 * @Pseudo tolerates the target class being absent.
 */
package com.ixnovik.cities.compat.settlements.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Suppresses optional Settlements' "New world" progress overlay by cancelling its render method.
 */
@Pseudo
@Mixin(
        targets = "de.quavero.settlements.runtime.client.RuntimeClientRegistration",
        remap = false
)
abstract class DtcSettlementsProgressOverlayMixin {
    @Inject(
            method = "renderNewWorldProgress(Lnet/minecraftforge/client/event/ScreenEvent$Render$Post;)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 1,
            expect = 1,
            allow = 1,
            remap = false
    )
    private static void dtcCities$suppressLegacyProgressOverlay(CallbackInfo callback) {
        // Cancelling at HEAD runs on every call, so the overlay is never drawn.
        callback.cancel();
    }
}
