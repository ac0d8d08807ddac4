/*
 * Every call to ServerPlayer.m_6147_ inside RouteFindingEffects is replaced by
 * Lastregler.klettertGeladen with the same player. The caller receives that boolean as its answer
 * instead.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.Lastregler;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Laesst {@link Lastregler#klettertGeladen} entscheiden, ob der Spieler als kletternd gilt.
 */
@Pseudo
@Mixin(targets = "de.ixvenia.pathweaver.progression.RouteFindingEffects", remap = false)
public abstract class LastPfadMixin {

    /**
     * method = "*" matches all methods of the target, so any method there making this call is
     * redirected too.
     */
    @Redirect(method = "*", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerPlayer;m_6147_()Z"), require = 0)
    private static boolean b7leistung$klettert(ServerPlayer spieler) {
        return Lastregler.klettertGeladen(spieler);
    }
}
