package de.calsator.leistung.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.calsator.leistung.Geladen;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Die Signalabfrage liest nur Blöcke aus Positionen, die auch laut {@link Geladen} geladen sind;
 * alles andere gilt als Luft.
 */
@Mixin(Level.class)
public abstract class LevelAusgangssignalMixin {

    /** Die Ladeprüfung verlangt zusätzlich {@link Geladen#pos}. */
    @WrapOperation(method = "m_46717_", require = 0,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;m_46805_(Lnet/minecraft/core/BlockPos;)Z"))
    private boolean b7leistung$ersterDa(Level welt, BlockPos pos, Operation<Boolean> original) {
        // Both checks must pass. The game's own check runs first, so Geladen.pos is only asked
        // about positions that check already accepts.
        return original.call(welt, pos) && Geladen.pos(welt, pos);
    }

    /** Der zweite Blockzugriff liest nur geladene Positionen, sonst Luft. */
    @WrapOperation(method = "m_46717_", require = 0,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;m_8055_(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;",
                    ordinal = 1))
    private BlockState b7leistung$nurGeladen(Level welt, BlockPos pos, Operation<BlockState> original) {
        // ordinal = 1 wraps only the second block read. Both load checks are repeated here,
        // because the first wrap does not guard this read.
        return welt.m_46805_(pos) && Geladen.pos(welt, pos)
                ? original.call(welt, pos)
                : Blocks.f_50016_.m_49966_();
    }
}
