/*
 * Supplies the decor-furniture renderer's shouldRender. A block entity is drawn only if its block
 * centre is strictly closer to the camera than getViewDistance() and MoebelSicht.dekoLeer does not
 * report it as empty.
 */
package de.calsator.leistung.mixin.render;

import de.calsator.leistung.render.Aktiv;
import de.calsator.leistung.render.MoebelSicht;
import de.ixvenia.dtcdecor.client.FurnitureRenderer;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(FurnitureRenderer.class)
public abstract class DekoMoebelRendererMixin {

    @Shadow public abstract int getViewDistance();

    /**
     * Wie das Möbel-Gegenstück: den Ausblend-Radius ({@code FurnitureRenderer.getViewDistance()}) prüfen,
     * für leere Deko-Behälter aber {@code false} (siehe {@link MoebelSicht#dekoLeer}).
     */
    public boolean shouldRender(final BlockEntity blockEntity, final Vec3 cameraPos) {
        // closerThan compares squared distances with <, so with a view distance of 64 a centre
        // exactly 64.0 away is culled.
        if (!Vec3.atCenterOf(blockEntity.getBlockPos()).closerThan(cameraPos, this.getViewDistance())) {
            return false;
        } else if (MoebelSicht.dekoLeer(blockEntity)) {
            Aktiv.melde(0);
            return false;
        } else {
            return true;
        }
    }
}
