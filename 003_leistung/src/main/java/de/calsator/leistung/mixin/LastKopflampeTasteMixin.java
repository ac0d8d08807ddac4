/*
 * Runs first in the server's handler for player action packets and, for a hand-swap press that
 * Kopflampe.taste claims for this connection's player, skips the handler entirely.
 */
package de.calsator.leistung.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * <b>Kopflampe über die Taste zum Handwechsel.</b> Übernimmt {@code Kopflampe.taste} die
 * Aktion, wird der Tausch mit der Nebenhand nicht ausgeführt.
 */
@Mixin(net.minecraft.server.network.ServerGamePacketListenerImpl.class)
public abstract class LastKopflampeTasteMixin {

    @org.spongepowered.asm.mixin.Shadow
    public net.minecraft.server.level.ServerPlayer f_9743_;

    /**
     * With require = 0 a missing target method does not fail loading; the hook is simply not
     * applied.
     */
    @Inject(method = "m_7502_", at = @At("HEAD"), cancellable = true, require = 0)
    private void b7leistung$kopflampe(net.minecraft.network.protocol.game.ServerboundPlayerActionPacket packet,
                                      CallbackInfo ci) {
        // The short-circuit && calls Kopflampe.taste only for swap packets.
        if (packet.m_134285_()
                == net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action.SWAP_ITEM_WITH_OFFHAND
                && de.calsator.leistung.Kopflampe.taste(f_9743_)) {
            // Cancelling at HEAD skips the whole handler body.
            ci.cancel();
        }
    }
}
