/*
 * Hands each player to Kopflampe.weg at the head of PlayerList.remove, before any of the removal
 * work in that call runs. Nothing is cancelled, so the removal always continues afterwards.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.Kopflampe;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Meldet einen abgehenden Spieler an {@link Kopflampe#weg}.
 */
@Mixin(PlayerList.class)
public abstract class LastKopflampeAbgangMixin {

    @Inject(method = "remove", at = @At("HEAD"), require = 0)
    private void b7leistung$kopflampe(ServerPlayer spieler, CallbackInfo ci) {
        Kopflampe.weg(spieler);
    }
}
