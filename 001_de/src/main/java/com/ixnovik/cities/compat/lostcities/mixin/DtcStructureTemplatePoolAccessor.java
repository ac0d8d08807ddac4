/*
 * Exposes StructureTemplatePool's private field f_210559_, a list of pool elements paired with
 * Integer values, through a Mixin accessor reached by casting the pool to this interface.
 */
package com.ixnovik.cities.compat.lostcities.mixin;

import com.mojang.datafixers.util.Pair;

import java.util.List;

import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(StructureTemplatePool.class)
public interface DtcStructureTemplatePoolAccessor {
    @Accessor("f_210559_")
    List<Pair<StructurePoolElement, Integer>> dtcCities$rawTemplates();
}
