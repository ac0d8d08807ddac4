/*
 * Names one block tag key, b7_cities:sittable. Which blocks belong to it is decided by tag data,
 * not by this code.
 */
package com.ixnovik.cities.leisure;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class LeisureTags {

    // Blöcke, auf die man sich setzen kann.
    public static final TagKey<Block> SITTABLE =
        TagKey.m_203882_(Registries.f_256747_, ResourceLocation.fromNamespaceAndPath("b7_cities", "sittable"));

    private LeisureTags() {
    }
}
