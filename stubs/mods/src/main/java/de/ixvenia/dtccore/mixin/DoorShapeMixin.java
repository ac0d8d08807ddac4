// Stand-in for b7_core's door mixin (outside code that cannot be had here): a damaged door shows its openings.
package de.ixvenia.dtccore.mixin;

import de.ixvenia.dtccore.blockhp.BlockHpService;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A door's shape (and so its collision) has the openings of its block HP damage stage. */
@Mixin(value = DoorBlock.class, remap = false)
public abstract class DoorShapeMixin {
    @Inject(method = "m_5940_", at = @At("RETURN"), cancellable = true)
    private void b7core$openings(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context,
                                 CallbackInfoReturnable<VoxelShape> cir) {
        cir.setReturnValue(BlockHpService.doorShape(level, pos, cir.getReturnValue()));
    }
}
