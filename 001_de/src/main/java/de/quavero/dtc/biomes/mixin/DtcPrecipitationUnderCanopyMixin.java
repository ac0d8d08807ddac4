/*
 * Alters the heightmap type that m_8714_ passes to the level's m_5452_ lookup. Only a
 * motion-blocking request can change. The biome is read at the motion-blocking top of the same x/z
 * column, and the request becomes the no-leaves type when DtcCanopySnow.cold accepts that biome.
 */
package de.quavero.dtc.biomes.mixin;

import de.quavero.dtc.biomes.DtcCanopySnow;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Lets precipitation reach below leaf cover in cold biomes by swapping the
 * motion-blocking heightmap for the one that ignores leaves.
 */
@Mixin(ServerLevel.class)
public abstract class DtcPrecipitationUnderCanopyMixin {
    @ModifyArg(method = "m_8714_", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;m_5452_(Lnet/minecraft/world/level/levelgen/Heightmap$Types;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/core/BlockPos;"), index = 0)
    private Heightmap.Types dtc$snowfallBelowTheCanopy(Heightmap.Types requested, BlockPos column) {
        // Every other heightmap type passes through unchanged.
        if (requested != Heightmap.Types.MOTION_BLOCKING) {
            return requested;
        }

        ServerLevel level = (ServerLevel) (Object) this;
        // The biome is sampled at the top of the canopy, meaning the first motion-blocking height
        // at this x and z, and not at the y of the incoming position.
        BlockPos canopy = new BlockPos(column.m_123341_(),
                level.m_6924_(Heightmap.Types.MOTION_BLOCKING, column.m_123341_(), column.m_123343_()),
                column.m_123343_());
        Biome biome = level.m_204166_(canopy).m_203334_();
        return DtcCanopySnow.cold(biome)
                ? Heightmap.Types.MOTION_BLOCKING_NO_LEAVES : requested;
    }
}
