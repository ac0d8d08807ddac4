/*
 * Wraps BlockEntityRenderDispatcher.tryExtractRenderState. While MoebelVorab.AN is set, a block
 * entity that MoebelSicht.leerVorab judges empty, given its renderer and the dispatcher's camera
 * position, gets a null render state without the original extraction running. When the switch is
 * off, the entity is null, or leerVorab says no, the original is called with unchanged arguments
 * and its result is passed through.
 */
package de.calsator.leistung.mixin.render;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.calsator.leistung.render.MoebelSicht;
import de.calsator.leistung.render.MoebelVorab;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(BlockEntityRenderDispatcher.class)
public abstract class MoebelVorabMixin {

    @Shadow public abstract <E extends BlockEntity>
        BlockEntityRenderer<E> getRenderer(E blockEntity);

    /**
     * Read on each call rather than kept here, so leerVorab always sees the position the
     * dispatcher currently holds.
     */
    @Shadow private Vec3 cameraPos;

    @WrapMethod(
        method="tryExtractRenderState(Lnet/minecraft/world/level/block/entity/BlockEntity;FLnet/minecraft/client/renderer/feature/ModelFeatureRenderer$CrumblingOverlay;ZLnet/minecraft/client/renderer/culling/Frustum;)Lnet/minecraft/client/renderer/blockentity/state/BlockEntityRenderState;",
        require=0
    )
    private BlockEntityRenderState b7leistung$moebelVorab(
        final BlockEntity be,
        final float f,
        final ModelFeatureRenderer.CrumblingOverlay overlay,
        final boolean cull,
        final Frustum culling,
        final Operation<BlockEntityRenderState> original
    ) {
        if (!MoebelVorab.AN) {
            return original.call(be, f, overlay, cull, culling);
        } else if (be == null) {
            return original.call(be, f, overlay, cull, culling);
        } else if (MoebelSicht.leerVorab(be, this.getRenderer(be), this.cameraPos)) {
            return null;
        } else {
            return original.call(be, f, overlay, cull, culling);
        }
    }
}
