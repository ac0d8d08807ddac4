/*
 * Supplies the furniture renderer's shouldRender. Block entities out of range are culled silently,
 * and in-range ones that MoebelSicht.moebelLeer reports as empty are culled with Aktiv.melde(0).
 */
package de.calsator.leistung.mixin.render;

import de.calsator.leistung.render.Aktiv;
import de.calsator.leistung.render.MoebelSicht;
import de.ixvenia.dtcfurniture.client.FurnitureRenderer;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(FurnitureRenderer.class)
public abstract class MoebelRendererMixin {

    @Shadow public abstract int getViewDistance();

    /**
     * Standard-Ausblend-Radius prüfen — und für leere Möbel-Behälter {@code false} liefern
     * (siehe {@link MoebelSicht#moebelLeer}).
     */
    public boolean shouldRender(final BlockEntity blockEntity, final Vec3 cameraPos) {
        // atCenterOf adds 0.5 per axis, so block (10, 64, -3) is measured from (10.5, 64.5, -2.5).
        if (!Vec3.atCenterOf(blockEntity.getBlockPos()).closerThan(cameraPos, this.getViewDistance())) {
            return false;
        } else if (MoebelSicht.moebelLeer(blockEntity)) {
            Aktiv.melde(0);
            return false;
        } else {
            return true;
        }
    }
}
