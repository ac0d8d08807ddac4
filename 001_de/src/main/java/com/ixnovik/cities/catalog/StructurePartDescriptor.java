/*
 * Describes one template part by its index, template id and x/y/z offset, and gives it a Codec
 * with snake_case keys. The compact constructor rejects a null template id and a negative index.
 * Offsets are not limited, so parts may sit on either side of the asset origin.
 */
package com.ixnovik.cities.catalog;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/** One NBT template of a building or road scene, placed at an offset from the asset origin. */
public record StructurePartDescriptor(int index, ResourceLocation templateId, int offsetX, int offsetY, int offsetZ) {
    /**
     * Every field uses fieldOf without a default, so decoding fails when any of the five keys is
     * absent.
     */
    public static final Codec<StructurePartDescriptor> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("index").forGetter(StructurePartDescriptor::index),
            ResourceLocation.f_135803_.fieldOf("template_id").forGetter(StructurePartDescriptor::templateId),
            Codec.INT.fieldOf("offset_x").forGetter(StructurePartDescriptor::offsetX),
            Codec.INT.fieldOf("offset_y").forGetter(StructurePartDescriptor::offsetY),
            Codec.INT.fieldOf("offset_z").forGetter(StructurePartDescriptor::offsetZ))
            .apply(instance, StructurePartDescriptor::new));

    public StructurePartDescriptor {
        Objects.requireNonNull(templateId, "templateId");
        if (index < 0) {
            throw new IllegalArgumentException("Structure part index must not be negative");
        }
    }
}
