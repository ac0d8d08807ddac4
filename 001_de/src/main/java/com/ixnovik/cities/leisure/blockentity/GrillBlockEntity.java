/*
 * Keeps the inherited campfire cooking unchanged and only reports the grill's own block entity
 * type, so grill blocks are tied to their own registry entry.
 */
package com.ixnovik.cities.leisure.blockentity;

import com.ixnovik.cities.leisure.LeisureBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The grill's block entity: campfire cooking plus our own registry identity.
 */
public class GrillBlockEntity extends CampfireBlockEntity {
    public GrillBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    /**
     * The type is fetched from the registry entry on every call.
     */
    @Override
    public BlockEntityType<?> m_58903_() {
        return LeisureBlockEntities.GRILL.get();
    }
}
