/*
 * Exposes SinglePoolElement's private field f_210411_, an Either of a ResourceLocation or a
 * StructureTemplate, through a Mixin accessor usable by casting a SinglePoolElement to this
 * interface.
 */
package com.ixnovik.cities.compat.lostcities.mixin;

import com.mojang.datafixers.util.Either;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SinglePoolElement.class)
public interface DtcSinglePoolElementAccessor {
    @Accessor("f_210411_")
    Either<ResourceLocation, StructureTemplate> dtcCities$template();
}
