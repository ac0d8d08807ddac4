/*
 * Taps FurnitureLootPlan.create at its head only to observe its arguments; the plan itself is
 * still built by the original method.
 */
package de.calsator.leistung.mixin;

import com.ixnovik.immersiveloot.FurnitureProfile;

import de.calsator.leistung.Beutedichte;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Meldet Auftrag und Position jedes Beuteplans, den die Beutemod erstellt, an
 * {@link Beutedichte} zur Dichtemessung.
 */
@Pseudo
@Mixin(targets = "com.ixnovik.immersiveloot.FurnitureLootPlan", remap = false)
public abstract class LastBeutePlanMixin {

    @Inject(
        method = "create(JLjava/lang/String;Lnet/minecraft/core/BlockPos;"
            + "Lcom/ixnovik/immersiveloot/FurnitureProfile;JI)Lcom/ixnovik/immersiveloot/FurnitureLootPlan$Plan;",
        at = @At("HEAD"),
        require = 0
    )
    private static void b7leistung$wuerfel(
            long seed, String spawnAuftrag, BlockPos mitte,
            FurnitureProfile profil,
            long planung, int max,
            CallbackInfoReturnable<?> rueckgabe) {
        // Only the spawn job and the centre position are passed on; seed, profile, planning value
        // and max are not used here.
        Beutedichte.merke(spawnAuftrag, mitte);
    }
}
