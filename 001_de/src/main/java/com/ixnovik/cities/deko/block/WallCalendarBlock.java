/*
 * Wall-mounted calendar block whose state is a horizontal facing plus a calendar variant.
 * Placement writes a variant taken from the clicked position, the outline is chosen by facing, and
 * use goes through Port211.use to useWithoutItem, which shows a caption keyed by the stored
 * variant.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.DekoProps;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Wall-mounted calendar; the variant is hashed from the position and shown as a caption on use. */
public final class WallCalendarBlock extends DekoBlock {

    private static final MapCodec<WallCalendarBlock> CODEC = Port211.simpleCodec(WallCalendarBlock::new);

    /**
     * One outline per horizontal facing, all rotations of a single box; outline picks the entry
     * through DekoShapes.index of the facing.
     */
    private static final VoxelShape[] SHAPE = DekoShapes.rotations(3.5, 1, 15, 12.5, 15, 16);

    public WallCalendarBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state must give a value to every property registered in m_7926_; the variant
        // 0 here only lasts until placedState replaces it.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(DekoProps.CALENDAR_VARIANT, 0));
    }

    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be added here, because setting a property the state definition does
        // not hold throws.
        builder.m_61104_(f_54117_, DekoProps.CALENDAR_VARIANT);
    }

    @Override
    protected Mount mount(BlockState state) {
        return Mount.WALL;
    }

    @Override
    protected VoxelShape outline(BlockState state) {
        return SHAPE[DekoShapes.index(state.m_61143_(f_54117_))];
    }

    @Override
    protected BlockState placedState(BlockState state, BlockPlaceContext context) {
        // The variant depends only on the clicked position, so the same spot always yields the
        // same calendar.
        return hashedVariant(state, DekoProps.CALENDAR_VARIANT, context.m_8083_());
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The key is built from the variant number (variant 2 gives
        // message.b7_cities.wall_calendar.2), so every variant value needs a matching translation
        // entry.
        return caption(level, player, Component.m_237115_("message.b7_cities.wall_calendar."
                + state.m_61143_(DekoProps.CALENDAR_VARIANT)));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Port211.use receives this::useWithoutItem as the callback that produces the caption
        // result.
        return Port211.use(state, level, pos, player, hand, hit, null, this::useWithoutItem);
    }
}
