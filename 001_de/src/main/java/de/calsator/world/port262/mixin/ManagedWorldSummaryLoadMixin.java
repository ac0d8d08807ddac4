/*
 * Wraps the summary-reading function that LevelStorageSource returns for a level directory. Every
 * LevelSummary that function produces is first passed to
 * ManagedWorldPresentation.markKnownSummary, along with a value taken from that directory. The
 * injection runs at RETURN and swaps in a lambda that delegates to the original.
 */
package de.calsator.world.port262.mixin;

import com.mojang.datafixers.DataFixer;

import de.calsator.world.port262.client.ManagedWorldPresentation;

import java.nio.file.Path;
import java.util.function.BiFunction;

import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.LevelSummary;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelStorageSource.class)
abstract class ManagedWorldSummaryLoadMixin {
    @Inject(method = "m_230820_", at = @At("RETURN"), cancellable = true)
    private void b7$classifyManagedWorld(
            LevelStorageSource.LevelDirectory levelDirectory,
            boolean watchFiles,
            CallbackInfoReturnable<BiFunction<Path, DataFixer, LevelSummary>> callback
    ) {
        BiFunction<Path, DataFixer, LevelSummary> original = callback.getReturnValue();
        // A null function is left as it is, so callers see the same null they would have seen
        // before.
        if (original == null) {
            return;
        }

        // The lambda captures original and levelDirectory, so marking happens each time the
        // function is later applied, not when it is created.
        callback.setReturnValue((levelPath, dataFixer) -> {
            LevelSummary summary = original.apply(levelPath, dataFixer);
            // A null summary is returned without marking.
            if (summary != null) {
                ManagedWorldPresentation.markKnownSummary(summary, levelDirectory.f_230850_());
            }
            return summary;
        });
    }
}
