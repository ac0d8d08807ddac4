/*
 * Runs the v9 server-start hook right after Forge's handleServerAboutToStart finishes.
 */
package de.quavero.settlements.runtime.mixin.v9;

import de.quavero.settlements.runtime.worldgen.v9.facts.V9RuntimeLoadGenerationLoaderHooks;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * remap = false is set on both the class and the injector because ServerLifecycleHooks and its
 * method are Forge's own names and need no mapping.
 */
@Mixin(value = ServerLifecycleHooks.class, remap = false)
abstract class V9ServerLifecycleHooksMixin {
    @Inject(method = "handleServerAboutToStart(Lnet/minecraft/server/MinecraftServer;)Z",
            at = @At("RETURN"), require = 1, remap = false)
    private static void dtcSettlements$finishInitialV9ModifierTail(
            MinecraftServer server,
            CallbackInfoReturnable<Boolean> callback
    ) {
        // The hook runs whatever boolean the Forge method returns, since the callback's value is
        // never read.
        V9RuntimeLoadGenerationLoaderHooks.afterServerAboutToStart(server);
    }
}
