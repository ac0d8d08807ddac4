/*
 * Caches HedgeBlock shapes by connection pattern. Every call to the static hedge(state) inside
 * HedgeBlock is redirected. The four side flags are packed into a small number, looked up with
 * Formen.heckeHolen, and on a miss computed and stored with heckeMerken. The FormPruefling methods
 * return the block's own shape and request the collision check.
 */
package de.calsator.leistung.mixin.start;

import de.calsator.leistung.start.FormPruefling;
import de.calsator.leistung.start.Formen;
import de.ixvenia.dtcfurniture.block.HedgeBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Gemerkte Formen für DTC Furniture/Hecken.
 */

@Mixin(HedgeBlock.class)
public abstract class HedgeBlockFormMixin implements FormPruefling {

    @Shadow private static VoxelShape hedge(BlockState state) {
        throw new AssertionError();
    }

    // Die Heckenform haengt nur von den vier Verbindungen ab; sie bilden den Schluessel.
    @Redirect(method = "*", at = @At(value = "INVOKE", target = "Lde/ixvenia/dtcfurniture/block/HedgeBlock;hedge(Lnet/minecraft/world/level/block/state/BlockState;)Lnet/minecraft/world/phys/shapes/VoxelShape;"), require = 0)
    private VoxelShape b7leistung$hecke(BlockState state) {
        if (Formen.umgehen) return hedge(state);
        // Each side sets one bit: north 1, south 2, west 4, east 8. North plus east gives 1 | 8 =
        // 9, and all possible values lie in 0..15. Every redirected state must carry all four
        // properties, because getValue throws on a missing one.
        int nswe = (state.getValue(BlockStateProperties.NORTH) ? 1 : 0)
                | (state.getValue(BlockStateProperties.SOUTH) ? 2 : 0)
                | (state.getValue(BlockStateProperties.WEST) ? 4 : 0)
                | (state.getValue(BlockStateProperties.EAST) ? 8 : 0);
        VoxelShape treffer = Formen.heckeHolen(nswe);
        // The shape stored on a miss is computed from the current state, so it applies to every
        // state with the same four flags.
        return treffer != null ? treffer : Formen.heckeMerken(nswe, hedge(state));
    }

    @Override
    public VoxelShape b7leistung$formOriginal(BlockState zustand) {
        // Going through getShape with an empty getter at the origin follows the block's normal
        // path, including the redirected hedge lookup.
        return zustand.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
    }

    @Override
    public boolean b7leistung$kollisionPruefen() {
        // Hedges answer true here, as lamps do.
        return true;
    }
}
