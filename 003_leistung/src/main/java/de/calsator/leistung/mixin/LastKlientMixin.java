/*
 * Passes the client instance to LastKlient.takt at the start of every Minecraft client tick,
 * before any of the tick's own work. With require = 0, a missing tick method leaves the game
 * unchanged.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.LastKlient;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Meldet zu Beginn jedes Klient-Takts an {@link LastKlient}.
 */
@Mixin(Minecraft.class)
public abstract class LastKlientMixin {

    @Inject(method = "tick", at = @At("HEAD"), require = 0)
    private void b7leistung$lastTakt(CallbackInfo ci) {
        LastKlient.takt((Minecraft) (Object) this);
    }
}
