/*
 * Exposes JigsawStructure's private field f_227605_, a Holder of a StructureTemplatePool, through
 * a Mixin accessor readable by casting a JigsawStructure to this interface.
 */
package com.ixnovik.cities.compat.lostcities.mixin;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(JigsawStructure.class)
public interface DtcJigsawStructureAccessor {
    @Accessor("f_227605_")
    Holder<StructureTemplatePool> dtcCities$startPool();
}
