/*
 * Hooks the server shutdown so that Aufraeumen.serverEnde runs after stopServer has finished its
 * own steps.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.Aufraeumen;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Raeumt nach dem Ende von {@code MinecraftServer.stopServer} ueber {@link Aufraeumen} auf.
 */
@Mixin(MinecraftServer.class)
public abstract class LastEndeMixin {

    @Inject(method = "stopServer", at = @At("TAIL"), require = 0)
    private void b7leistung$weltende(CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not a MinecraftServer at
        // compile time; at runtime this is the server instance.
        Aufraeumen.serverEnde((MinecraftServer) (Object) this);
    }
}
