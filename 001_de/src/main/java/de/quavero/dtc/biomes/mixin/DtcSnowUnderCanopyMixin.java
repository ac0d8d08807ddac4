/*
 * Every height lookup that SnowAndFreezeFeature's m_142674_ makes through the world generation
 * level uses the heightmap that ignores leaves.
 */
package de.quavero.dtc.biomes.mixin;

import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.SnowAndFreezeFeature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Makes generated snow use the heightmap that ignores leaves.
 */
@Mixin(SnowAndFreezeFeature.class)
public abstract class DtcSnowUnderCanopyMixin {
    @ModifyArg(method = "m_142674_", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/WorldGenLevel;m_6924_(Lnet/minecraft/world/level/levelgen/Heightmap$Types;II)I"), index = 0)
    private Heightmap.Types dtc$snowBelowTheCanopy(Heightmap.Types requested) {
        // Unlike the precipitation mixin, neither the requested type nor the biome is checked, so
        // the swap always happens.
        return Heightmap.Types.MOTION_BLOCKING_NO_LEAVES;
    }
}
