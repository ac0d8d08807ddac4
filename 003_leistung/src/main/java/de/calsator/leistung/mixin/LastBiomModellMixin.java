package de.calsator.leistung.mixin;

import de.calsator.leistung.Lastregler;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Liefert die veränderliche Blockposition aus dem Lastregler.
 */
@Pseudo
@Mixin(targets = "de.quavero.dtc.biomes.client.render.DtcBiomeAwareBlockStateModel", remap = false)
public abstract class LastBiomModellMixin {

    /**
     * Both handlers return the position from Lastregler.biomPos.
     */
    private static BlockPos.MutableBlockPos b7leistung$pos() {
        return Lastregler.biomPos();
    }

    private static BlockPos.MutableBlockPos b7leistung$pos2() {
        return Lastregler.biomPos();
    }
}
