/*
 * Hands the resources object to the v9 hook each time m_206868_(RegistryAccess) returns.
 */
package de.quavero.settlements.runtime.mixin.v9;

import de.quavero.settlements.runtime.worldgen.v9.facts.V9RuntimeLoadGenerationLoaderHooks;

import net.minecraft.server.ReloadableServerResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ReloadableServerResources.class)
abstract class V9ReloadableServerResourcesMixin {
    /**
     * A RETURN injection runs before every return in the target. The handler leaves out the
     * RegistryAccess argument, which Mixin allows when all target arguments are omitted, and uses
     * this instead.
     */
    @Inject(method = "m_206868_(Lnet/minecraft/core/RegistryAccess;)V", at = @At("RETURN"))
    private void dtcSettlements$finishV9ReloadApply(CallbackInfo callback) {
        V9RuntimeLoadGenerationLoaderHooks.afterComponentsAndStaticRegistryTags(
                (ReloadableServerResources) (Object) this);
    }
}
