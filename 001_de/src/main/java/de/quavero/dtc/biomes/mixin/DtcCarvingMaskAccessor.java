/*
 * Gives read access to a carving mask's additional mask field through a generated accessor method.
 */
package de.quavero.dtc.biomes.mixin;

import net.minecraft.world.level.chunk.CarvingMask;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CarvingMask.class)
public interface DtcCarvingMaskAccessor {
    @Accessor("f_196706_")
    CarvingMask.Mask dtcBiomes$getAdditionalMask();
}
