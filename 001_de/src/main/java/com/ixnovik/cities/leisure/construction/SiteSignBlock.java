/*
 * Places and removes a three-by-three sign made of nine blocks of this type, each storing its grid
 * slot in SIGN_PART. Slots run row by row: part % 3 is the column and part / 3 is the row, so
 * LOOT_PART 7 sits in column 1 of row 2. Placing puts down slot 7 after checking the other eight
 * cells, and m_6402_ then fills them. Breaking any slot walks back to the anchor with topLeft and
 * removes the rest through MultiBlock.
 */
package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.block.ShapeUtil;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Three-by-three construction site sign made of nine part blocks. */
public class SiteSignBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<SiteSignBlock> CODEC = Port211.simpleCodec(
            SiteSignBlock::new);
    /**
     * BOARD is a one-pixel slab at z 7..8. BOARD_POST adds a 2 by 2 pixel post at z 8..10, and LEG
     * is that post alone.
     */
    private static final VoxelShape[] BOARD = ShapeUtil.rotations(0, 0, 7, 16, 16, 8);
    private static final VoxelShape[] BOARD_POST = ShapeUtil.rotations(
            0, 0, 7, 16, 16, 8, 7, 0, 8, 9, 16, 10);
    private static final VoxelShape[] LEG = ShapeUtil.rotations(7, 0, 8, 9, 16, 10);
    /**
     * The slot the player places directly. m_6402_ expands the grid only from this slot, and
     * m_5940_ gives it the base shape.
     */
    public static final int LOOT_PART = 7;

    public SiteSignBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(ConstructionProperties.SIGN_PART, LOOT_PART));
    }

    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override protected void m_7926_(
            StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_, ConstructionProperties.SIGN_PART);
    }

    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level,
                                        BlockPos pos, CollisionContext context) {
        // Example: part 4 is column 1, so BOARD; part 3 is column 0, so BOARD_POST; parts 6 and 8
        // give LEG; part 7 returns Shapes.m_83040_().
        int part = state.m_61143_(ConstructionProperties.SIGN_PART);
        int index = ShapeUtil.index(state.m_61143_(f_54117_));
        if (part == LOOT_PART) return Shapes.m_83040_();
        if (part >= 6) return LEG[index];
        return part % 3 == 1 ? BOARD[index] : BOARD_POST[index];
    }

    /**
     * Moves part % 3 steps along facing.m_122428_() and part / 3 steps with m_6625_. For example,
     * part 5 moves 2 steps and 1 step from the anchor.
     */
    public static BlockPos cell(BlockPos rootBottom, Direction facing, int part) {
        return rootBottom.m_5484_(facing.m_122428_(), part % 3)
                .m_6625_(part / 3);
    }

    /** Finds the top-left anchor of the sign from the position of one of its parts. */
    public static BlockPos topLeft(BlockPos position, Direction facing, int part) {
        // Mirrors cell, using m_122427_ and m_6630_. Placing and breaking rely on topLeft(cell(a,
        // f, p), f, p) giving back a for the same p.
        return position.m_5484_(facing.m_122427_(), part % 3)
                .m_6630_(part / 3);
    }

    /**
     * Lists all nine cells in slot order, so each list index equals its part number.
     */
    private static List<BlockPos> cells(BlockPos rootBottom, Direction facing) {
        List<BlockPos> list = new ArrayList<>();
        for (int part = 0; part < 9; part++)
            list.add(cell(rootBottom, facing, part));
        return list;
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        Direction facing = context.m_8125_().m_122424_();
        // The clicked position is treated as slot 7, and the anchor and the other eight cells
        // follow from it. The clicked cell is removed from the list because it is the block being
        // placed.
        var parts = cells(topLeft(context.m_8083_(), facing, LOOT_PART), facing);
        parts.remove(context.m_8083_());
        // Returns null without placing anything when MultiBlock.free rejects the remaining cells.
        if (!MultiBlock.free(context, parts)) return null;
        return m_49966_().m_61124_(f_54117_, facing)
                .m_61124_(ConstructionProperties.SIGN_PART, LOOT_PART);
    }

    @Override public void m_6402_(Level level, BlockPos pos, BlockState state,
                                  LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // Only the slot-7 block fills the grid, and only while level.m_5776_() is false. The other
        // eight blocks are written with their own part values, so a block of another slot reaching
        // this method does nothing.
        if (level.m_5776_() || state.m_61143_(ConstructionProperties.SIGN_PART)
                != LOOT_PART) return;
        Direction facing = state.m_61143_(f_54117_);
        BlockPos rootBottom = topLeft(pos, facing, LOOT_PART);
        for (int part = 0; part < 9; part++) if (part != LOOT_PART)
            level.m_7731_(cell(rootBottom, facing, part),
                    state.m_61124_(ConstructionProperties.SIGN_PART, part), 3);
    }

    @Override public void m_5707_(Level level, BlockPos pos,
                                  BlockState state, Player player) {
        // Any slot can be broken: its own part number leads back to the anchor through topLeft,
        // and then all nine cells are listed.
        Direction facing = state.m_61143_(f_54117_);
        BlockPos rootBottom = topLeft(pos, facing,
                state.m_61143_(ConstructionProperties.SIGN_PART));
        var cells = cells(rootBottom, facing);
        // The predicate matches only cells holding this block with the same direction and the
        // expected part number. This keeps a neighbouring sign, or some other block inside the
        // grid, from being removed. The slot-7 cell is passed on its own.
        MultiBlock.breakTogether(level, pos, player,
                cell(rootBottom, facing, LOOT_PART), cells,
                (part, s) -> s.m_60713_(this) && s.m_61143_(f_54117_) == facing
                        && s.m_61143_(ConstructionProperties.SIGN_PART) == part);
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    @Override public boolean m_7420_(BlockState state,
            BlockGetter level, BlockPos pos) {
        return true;
    }
}
