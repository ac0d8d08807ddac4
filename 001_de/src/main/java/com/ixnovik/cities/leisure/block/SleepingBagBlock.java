package com.ixnovik.cities.leisure.block;

import com.ixnovik.cities.leisure.blockentity.SleepingBagBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A sleeping bag: a bed laid flat on the ground. It keeps the sleep mechanics of
 * {@linkplain BedBlock vanilla's bed} but has a low outline, takes full fall damage
 * and does not bounce.
 *
 * @see SleepingBagBlockEntity
 */
public class SleepingBagBlock extends BedBlock {

    /** The block's outline: nearly the full cell, five pixels high. */
    private static final VoxelShape SHAPE = Block.m_49796_(0.5, 0, 0.5, 15.5, 5, 15.5);

    /**
     * @param color the fabric color
     * @param properties the block properties
     */
    public SleepingBagBlock(DyeColor color, BlockBehaviour.Properties properties) {
        super(color, properties);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Each sleeping bag gets its own block entity type in place of the bed's.
        return new SleepingBagBlockEntity(pos, state);
    }

    /**
     * Unlike a bed, a sleeping bag does not soften a fall: the full fall damage applies.
     */
    @Override
    public void m_142072_(Level level, BlockState state, BlockPos pos, Entity entity, float fallDistance) {
        // With a multiplier of 1, the whole fall distance counts. The bed's override, which this
        // replaces, reduces the damage.
        entity.m_142535_(fallDistance, 1, entity.m_269291_().m_268989_());
    }

    /**
     * Unlike a bed, a sleeping bag does not bounce: vertical motion is cancelled on landing.
     */
    @Override
    public void m_5548_(BlockGetter level, Entity entity) {
        // Scaling y by 0 keeps horizontal motion and drops vertical motion, so there is no bounce.
        entity.m_20256_(entity.m_20184_().m_82542_(1, 0, 1));
    }

    @SuppressWarnings("deprecation")
    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Every state uses this one shape, regardless of facing or which bed half it is.
        return SHAPE;
    }
}
