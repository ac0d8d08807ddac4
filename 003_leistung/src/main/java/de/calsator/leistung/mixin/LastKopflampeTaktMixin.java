/*
 * Calls Kopflampe.takt with the player at the tail of ServerPlayer.tick, so it sees the state the
 * regular tick has just produced. The cast through Object is needed because the mixin class is not
 * a ServerPlayer type at compile time.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.Kopflampe;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Ruft am Ende jedes Spieler-Takts {@link Kopflampe#takt} auf.
 */
@Mixin(ServerPlayer.class)
public abstract class LastKopflampeTaktMixin {

    @Inject(method = "tick", at = @At("TAIL"), require = 0)
    private void b7leistung$kopflampe(CallbackInfo ci) {
        Kopflampe.takt((ServerPlayer) (Object) this);
    }
}
