/*
 * Supplies the ruinwerk MotionRenderer's shouldRender on the same pattern, with
 * MoebelSicht.motionLeer as the emptiness test.
 */
package de.calsator.leistung.mixin.render;

import de.calsator.leistung.render.Aktiv;
import de.calsator.leistung.render.MoebelSicht;
import de.ixvenia.dtcruinwerk.client.MotionRenderer;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Wie {@link MoebelRendererMixin}, für das DtcRuinwerk-Pendant. */
@Mixin(MotionRenderer.class)
public abstract class MotionRendererMixin {

    /**
     * Shadow of the target's own radius, read on every call.
     */
    @Shadow
    public abstract int getViewDistance();

    public boolean shouldRender(final BlockEntity blockEntity, final Vec3 cameraPos) {
        // The emptiness test runs only inside the radius, so motionLeer and Aktiv.melde are never
        // reached for distant entities.
        if (!Vec3.atCenterOf(blockEntity.getBlockPos()).closerThan(cameraPos, getViewDistance())) {
            return false;
        } else if (MoebelSicht.motionLeer(blockEntity)) {
            Aktiv.melde(0);
            return false;
        } else {
            return true;
        }
    }
}
