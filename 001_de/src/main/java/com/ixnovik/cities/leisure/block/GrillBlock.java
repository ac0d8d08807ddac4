/*
 * A campfire variant that keeps CampfireBlock's behaviour but swaps in GrillBlockEntity, a two-box
 * outline and a sneak bypass on interaction. Its ticker reuses CampfireBlockEntity's static tick
 * methods, matched against the grill's own block entity type. Interaction goes through
 * Port211.use, which receives useItemOn; that method either skips for sneaking players or forwards
 * to the campfire's base m_6227_.
 */
package com.ixnovik.cities.leisure.block;

import com.ixnovik.cities.leisure.LeisureBlockEntities;
import com.ixnovik.cities.leisure.blockentity.GrillBlockEntity;

import de.calsator.world.port211.ItemInteractionResult;
import de.calsator.world.port211.Port211;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Grill is a campfire with a different shape and its own block entity.
 */
public class GrillBlock extends CampfireBlock {
    /**
     * A wide top from height 9 to 16 combined with a narrower stand from 0 to 9.
     */
    private static final VoxelShape SHAPE = Shapes.m_83110_(
            Block.m_49796_(2.0, 9.0, 2.0, 14.0, 16.0, 14.0),
            Block.m_49796_(3.0, 0.0, 3.0, 13.0, 9.0, 13.0));

    public GrillBlock(Properties properties) {
        // The first two CampfireBlock arguments are fixed; only the properties vary per instance.
        super(true, 1, properties);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new GrillBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> expected) {
        // The grill's own type is compared against the expected type rather than the campfire's,
        // since m_142194_ creates a GrillBlockEntity.
        BlockEntityType<GrillBlockEntity> found = LeisureBlockEntities.GRILL.get();
        // On the server, one tick method runs while f_51227_ is true and another while it is
        // false.
        if (level instanceof ServerLevel) {
            return state.m_61143_(CampfireBlock.f_51227_) ?
                    m_152132_(expected, found,
                            (lvl, blockPos, blockState, be) -> CampfireBlockEntity.m_155306_(lvl, blockPos, blockState, (CampfireBlockEntity) be))
                    : m_152132_(expected, found, (lvl, blockPos, blockState, be) -> CampfireBlockEntity.m_155313_(lvl, blockPos, blockState, (CampfireBlockEntity) be));
        } else {
            // On the client, a ticker exists only while f_51227_ is true; otherwise null is
            // returned.
            return state.m_61143_(CampfireBlock.f_51227_) ?
                    m_152132_(expected, found,
                            (lvl, blockPos, blockState, be) -> CampfireBlockEntity.m_155318_(lvl, blockPos, blockState, (CampfireBlockEntity) be))
                    : null;
        }
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter getter, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    // Sneaking players skip the campfire interaction.
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult result) {
        if (player.m_6144_()) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        } else {
            // super.m_6227_ is called rather than this class's m_6227_, which routes back into
            // useItemOn and would recurse.
            return ItemInteractionResult.fromUse(super.m_6227_(state, level, pos, player, hand, result));
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult result) {
        // Delegates to Port211.use, with useItemOn as the item handler and null for the last
        // argument.
        return Port211.use(state, level, pos, player, hand, result, this::useItemOn, null);
    }
}
