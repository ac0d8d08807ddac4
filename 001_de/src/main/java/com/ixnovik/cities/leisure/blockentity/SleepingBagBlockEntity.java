/*
 * Block entity for sleeping bags that fixes its colour once, when it is constructed from a block
 * state, and exposes it through getColor.
 */
package com.ixnovik.cities.leisure.blockentity;

import com.ixnovik.cities.leisure.LeisureBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The block entity a sleeping bag carries in place of the bed's: the same role (the bed's colour,
 * a block entity at each half) under our own registry identity, so vanilla's bed renderer, which
 * is registered for the bed type, never draws it; the sleeping bag is drawn by its block model.
 */
public class SleepingBagBlockEntity extends BlockEntity {
    private final DyeColor color;

    public SleepingBagBlockEntity(BlockPos pos, BlockState state) {
        super(LeisureBlockEntities.SLEEPING_BAG.get(), pos, state);
        // The colour comes from m_49554_ when the state's m_60734_ is a BedBlock; any other block
        // falls back to WHITE. The field is final, so the colour is never refreshed afterwards.
        this.color = state.m_60734_() instanceof BedBlock bed ? bed.m_49554_() : DyeColor.WHITE;
    }

    /** The fabric colour of the bag. */
    public DyeColor getColor() {
        return color;
    }
}
