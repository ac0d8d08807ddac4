/*
 * Brackets every call of ReloadableServerResources.m_206868_ with a port211 server-data load
 * scope: the scope is entered with this resources instance at the method's head and exited at its
 * return.
 */
package com.ixnovik.cities.compat.lostcities.mixin;

import de.calsator.world.port211.ServerDataLoad;

import net.minecraft.server.ReloadableServerResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Opens the port211 server-data load scope at the start of {@code m_206868_} and
 * closes it on return.
 */
@Mixin(ReloadableServerResources.class)
abstract class Port211ServerDataLoadCaptureMixin {

    /**
     * require = 1 on each injection makes applying the mixin fail unless that injection point is
     * found.
     */
    @Inject(method = "m_206868_(Lnet/minecraft/core/RegistryAccess;)V", at = @At("HEAD"), require = 1)
    private void b7port$enterServerDataLoad(final CallbackInfo callback) {
        // The cast through Object hands over the instance the mixin is applied to, typed as its
        // target class.
        ServerDataLoad.enter((ReloadableServerResources) (Object) this);
    }

    @Inject(method = "m_206868_(Lnet/minecraft/core/RegistryAccess;)V", at = @At("RETURN"), require = 1)
    private void b7port$exitServerDataLoad(final CallbackInfo callback) {
        ServerDataLoad.exit();
    }
}
