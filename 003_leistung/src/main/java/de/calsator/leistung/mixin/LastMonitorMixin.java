/*
 * Hooks two calls in the run method of the decoration fix pass. Every position where standsOn
 * holds is recorded with MonitorRichtung.merke. Every state produced by copy passes through
 * MonitorRichtung.ausrichten before run uses it. The two shadowed statics bind to the target's own
 * methods, so the original check and copy still run. The redirects only add the recording and the
 * alignment around them.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.MonitorRichtung;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Merkt sich Plaetze, auf denen eine Dekoration steht, und laesst die kopierte Dekoration von
 * {@link MonitorRichtung} ausrichten.
 */
@Pseudo
@Mixin(targets = "de.ixvenia.b7overgrowth.gen.DecorFix", remap = false)
public abstract class LastMonitorMixin {

    @Shadow
    static boolean standsOn(WorldGenRegion world, BlockPos pos, BlockState decoration) {
        // This body never runs; the shadow stands for the target's standsOn, and the throw only
        // satisfies the compiler.
        throw new AssertionError();
    }

    @Shadow
    static BlockState copy(BlockState decoration, BlockState host) {
        // As above, the copy call resolves to the target's own method.
        throw new AssertionError();
    }

    @Redirect(method = "run", at = @At(value = "INVOKE", target = "Lde/ixvenia/b7overgrowth/gen/DecorFix;standsOn(Lnet/minecraft/server/level/WorldGenRegion;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;)Z"), require = 0)
    private static boolean b7leistung$tischMerken(WorldGenRegion level, BlockPos pos, BlockState sockel) {
        boolean standsOn = standsOn(level, pos, sockel);
        // Only positions that pass the original check are recorded. A failing one returns false
        // with no entry.
        if (standsOn) MonitorRichtung.merke(level, pos);
        return standsOn;
    }

    @Redirect(method = "run", at = @At(value = "INVOKE", target = "Lde/ixvenia/b7overgrowth/gen/DecorFix;copy(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/block/state/BlockState;)Lnet/minecraft/world/level/block/state/BlockState;"), require = 0)
    private static BlockState b7leistung$zumStuhl(BlockState fund, BlockState sockel) {
        // copy runs first with the original arguments. ausrichten then receives both the found
        // decoration and the copied state and decides the final state.
        return MonitorRichtung.ausrichten(fund, copy(fund, sockel));
    }
}
