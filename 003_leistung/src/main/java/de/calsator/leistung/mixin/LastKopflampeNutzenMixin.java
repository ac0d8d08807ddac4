package de.calsator.leistung.mixin;

import de.calsator.leistung.Kopflampe;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Laesst {@link Kopflampe#benutzen} die Benutzung zuerst behandeln; hat sie das getan, endet der
 * Vorgang mit Erfolg, ohne dass die normale Benutzung laeuft.
 */
@Mixin(ServerPlayerGameMode.class)
public abstract class LastKopflampeNutzenMixin {

    /**
     * HEAD plus cancellable lets a handled use return before any of the normal item use runs.
     */
    @Inject(method = "useItem", at = @At("HEAD"), cancellable = true, require = 0)
    private void b7leistung$kopflampe(ServerPlayer spieler, Level welt, ItemStack stapel, InteractionHand hand,
            CallbackInfoReturnable<InteractionResult> rueckgabe) {
        // If benutzen returns false, nothing is set and the method continues with the normal use
        // of the stack.
        if (Kopflampe.benutzen(spieler, stapel)) rueckgabe.setReturnValue(InteractionResult.SUCCESS);
    }
}
