package com.ixnovik.cities.compat;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Compares registered objects by their current registry identity.
 *
 * <p>Plain matching remains authoritative and is checked first. Any other name is compatible
 * only when it resolves in the same registry to this exact object.
 */
public final class RegistryIdentity {

    private RegistryIdentity() {
    }

    /**
     * The exact registry name string wins first. Otherwise the name must parse and resolve to this
     * same instance, compared by reference.
     */
    public static boolean sameBlock(Block block, String compatibleName) {
        if (block == null || compatibleName == null) {
            return false;
        }
        if (BuiltInRegistries.f_256975_.m_7981_(block).toString().equals(compatibleName)) {
            return true;
        }
        // A name that parses to null is never compatible.
        ResourceLocation id = ResourceLocation.m_135820_(compatibleName);
        return id != null && BuiltInRegistries.f_256975_.m_6612_(id).orElse(null) == block;
    }

    /** True when {@code compatibleName} denotes {@code type} in the block entity type registry. */
    public static boolean sameBlockEntityType(BlockEntityType<?> type, String compatibleName) {
        if (type == null || compatibleName == null) {
            return false;
        }
        // Unlike sameBlock, the key is null-checked before the string comparison.
        ResourceLocation key = BuiltInRegistries.f_257049_.m_7981_(type);
        if (key != null && key.toString().equals(compatibleName)) {
            return true;
        }
        ResourceLocation id = ResourceLocation.m_135820_(compatibleName);
        return id != null && BuiltInRegistries.f_257049_.m_6612_(id).orElse(null) == type;
    }
}
