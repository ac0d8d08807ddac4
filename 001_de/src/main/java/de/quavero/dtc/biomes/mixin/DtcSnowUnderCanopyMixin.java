package de.quavero.dtc.biomes.mixin;

import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.SnowAndFreezeFeature;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Makes generated snow use the heightmap that ignores leaves.
 */
@Mixin(SnowAndFreezeFeature.class)
public abstract class DtcSnowUnderCanopyMixin {
    /**
     * The requested type is ignored. Every lookup here uses MOTION_BLOCKING_NO_LEAVES.
     */
    private Heightmap.Types dtc$snowBelowTheCanopy(Heightmap.Types requested) {
        return Heightmap.Types.MOTION_BLOCKING_NO_LEAVES;
    }
}
