/*
 * While Saeulen.aktiv() holds, this cancels iterateNoiseColumn at its head and returns whatever
 * Saeulen.saeule computes instead. saeule receives this generator, the settings value, the current
 * global fluid picker and all of the original arguments. When the check fails, the original method
 * runs untouched.
 */
package de.calsator.leistung.mixin.gen;

import de.calsator.leistung.Saeulen;

import java.util.OptionalInt;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;

import org.apache.commons.lang3.mutable.MutableObject;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Ersetzt {@code iterateNoiseColumn} durch {@link Saeulen#saeule}, solange
 * {@link Saeulen#aktiv()} gilt.
 */
@Mixin(NoiseBasedChunkGenerator.class)
public abstract class SaeulenMixin {

    /** Einstellungen des Generators. */
    @Shadow @Final private Holder<NoiseGeneratorSettings> settings;

    /** Liefert den globalen Fluessigkeitswaehler. */
    @Shadow @Final private Supplier<Aquifer.FluidPicker> globalFluidPicker;

    /** Die Saeule ueber {@link Saeulen#saeule} berechnen und das Original ueberspringen. */
    @Inject(method = "iterateNoiseColumn", at = @At("HEAD"), cancellable = true, require = 0)
    private void b7leistung$saeule(LevelHeightAccessor levelShell, RandomState zufall, int xS, int zS, MutableObject<NoiseColumn> sammler, Predicate<BlockState> geprüft, CallbackInfoReturnable<OptionalInt> antwort) {
        // The check runs on every call, so a change in Saeulen.aktiv() takes effect from the next
        // column onward.
        if (!Saeulen.aktiv())
            return;

        // The settings holder and the fluid-picker supplier are resolved on each call rather than
        // stored. The collector sammler and the predicate pass straight through, so filling the
        // column and stopping early depend on saeule alone.
        antwort.setReturnValue(Saeulen.saeule(this, settings.value(), globalFluidPicker.get(), levelShell, zufall, xS, zS, sammler, geprüft));
    }
}
