/*
 * After ItemStack.getTooltipLines has built its list, passes the stack and that same returned list
 * to Kopflampe.text. The return value is never replaced, so any added lines must go into that list
 * itself.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.Kopflampe;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Laesst {@link Kopflampe#text} die fertigen Tooltip-Zeilen eines Stapels ergaenzen.
 */
@Mixin(ItemStack.class)
public abstract class LastKopflampeTextMixin {

    @Inject(method = "getTooltipLines", at = @At("RETURN"), require = 0)
    private void b7leistung$kopflampe(CallbackInfoReturnable<List<Component>> rueckgabe) {
        // At RETURN the value already holds the method's finished list, so text works on the
        // complete tooltip.
        Kopflampe.text((ItemStack) (Object) this, rueckgabe.getReturnValue());
    }
}
