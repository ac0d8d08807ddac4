/*
 * Intercepts every ItemStack built from an ItemLike inside the trader's geschenk method, builds
 * the same stack itself and returns whatever Haendlergabe.stufe1 makes of it. As a pseudo mixin
 * with require = 0, it is skipped without error if that class or call is absent.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.Haendlergabe;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Baut aus einer Haendler-Vorlage einen Stapel und reicht ihn an {@link Haendlergabe#stufe1}
 * weiter.
 */
@Pseudo
@Mixin(targets = "de.quavero.settlements.runtime.safezone.B7Haendler", remap = false)
public abstract class LastHaendlerGabeMixin {

    @Redirect(method = "geschenk", at = @At(value = "NEW", target = "(Lnet/minecraft/world/level/ItemLike;)Lnet/minecraft/world/item/ItemStack;"), require = 0)
    private static ItemStack b7leistung$stufe1(ItemLike vorlage) {
        return Haendlergabe.stufe1(new ItemStack(vorlage));
    }
}
