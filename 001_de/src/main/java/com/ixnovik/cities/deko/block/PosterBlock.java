package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.PosterProps;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Base for posters hung flat on a wall, a fence or a notice board, with the
 * outline picked by {@link PosterProps.Mount}.
 */
public abstract class PosterBlock extends DekoBlock {

    protected static final VoxelShape[] SHAPE_WALL = DekoShapes.rotations(1.0, .5, 15.5, 15.0, 14.5, 16.0);
    /**
     * Depths past 16 place the fence and board outlines outside this block's own cube, 6.5 to 7.5
     * pixels beyond it.
     */
    protected static final VoxelShape[] SHAPE_FENCE = DekoShapes.rotations(1.0, .5, 22.5, 15.0, 14.5, 23.0);
    protected static final VoxelShape[] SHAPE_BOARD = DekoShapes.rotations(3.5, 7.5, 23.0, 12.5, 16.5, 23.5);

    protected PosterBlock(Properties props) {
        super(props);
    }

    @Override
    protected Mount mount(BlockState state) {
        return Mount.WALL;
    }

    protected static VoxelShape shape(BlockState state, PosterProps.Mount mount) {
        int index = DekoShapes.index(state.m_61143_(f_54117_));
        return switch (mount) {
            case BOARD -> SHAPE_BOARD[index];
            case FENCE -> SHAPE_FENCE[index];
            // WALL and any other mount share the wall outline.
            default -> SHAPE_WALL[index];
        };
    }

    /**
     * Picks the mount from the block behind the clicked face: a notice board
     * gives a board (or a fence when {@code board} is false), iron bars and
     * construction fences give a fence, anything else a wall.
     */
    protected static PosterProps.Mount mountAt(BlockPlaceContext ctx, Direction clicked, boolean board) {
        // The supporting block is the one behind the clicked face.
        BlockPos pos = ctx.m_8083_().m_121945_(clicked.m_122424_());
        BlockState state = ctx.m_43725_().m_8055_(pos);
        // Only the path of the id is compared, so a notice_board or construction_fence from any
        // namespace matches.
        String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135815_();
        if (id.equals("notice_board")) {
            return board ? PosterProps.Mount.BOARD : PosterProps.Mount.FENCE;
        }
        if (state.m_60734_() instanceof IronBarsBlock || id.equals("construction_fence")) {
            return PosterProps.Mount.FENCE;
        }
        return PosterProps.Mount.WALL;
    }
}
