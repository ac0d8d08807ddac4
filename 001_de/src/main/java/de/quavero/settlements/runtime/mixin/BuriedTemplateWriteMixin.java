/*
 * Wraps one StructureTemplate method that takes a level, two positions, placement settings, a
 * random source and flags, passing its run through BuriedSoilOrigins.templateEntry together with
 * this template. Inside that method, the second block-state write on the level is routed through
 * BuriedSoilOrigins.templateWrite with the level, position and state. That write wrapper therefore
 * runs nested within the entry wrapper.
 */
package de.quavero.settlements.runtime.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.quavero.settlements.runtime.mission.BuriedSoilOrigins;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Lets the buried soil tracking observe template placement and its second block write. */
@Mixin(StructureTemplate.class)
abstract class BuriedTemplateWriteMixin {
    @WrapMethod(method = "m_230328_")
    private boolean dtc$exactResetPart(ServerLevelAccessor level, BlockPos pivot, BlockPos pos,
                                       StructurePlaceSettings settings, RandomSource random, int flags,
                                       Operation<Boolean> original) {
        // The cast through Object lets the mixin pass the target template instance; the original
        // method runs only when the supplier is called.
        return BuriedSoilOrigins.templateEntry((StructureTemplate) (Object) this,
                () -> (Boolean) original.call(level, pivot, pos, settings, random, flags));
    }

    /**
     * ordinal = 1 picks the second matching write call in the method, counting from zero, and
     * require with allow pins exactly one match.
     */
    @WrapOperation(
            method = "m_230328_",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/ServerLevelAccessor;m_7731_(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;I)Z", ordinal = 1),
            require = 1, allow = 1)
    private boolean dtc$originalSoil(ServerLevelAccessor level, BlockPos key,
                                     BlockState state, int flags, Operation<Boolean> original) {
        // Whatever templateWrite returns becomes the write's result inside the wrapped method.
        return BuriedSoilOrigins.templateWrite((StructureTemplate) (Object) this, level, key, state,
                () -> (Boolean) original.call(level, key, state, flags));
    }
}
