// Stand-in for de.ixvenia.dtcfurniture.block.FurnitureBlock (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtcfurniture.block;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A furniture block: its shape is a list of boxes in sixteenths of a block, modelled facing
 * north and turned with the block's facing.
 */
public class FurnitureBlock extends Block {
    private final List<double[]> boxes;

    public FurnitureBlock(Block.Properties properties, List<double[]> boxes) {
        super(properties);
        this.boxes = List.copyOf(Objects.requireNonNull(boxes, "boxes"));
    }

    /** Clockwise quarter turns from north of the block's facing (0 without a facing). */
    public static int turns(BlockState state) {
        if (!state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) return 0;
        Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        return (facing.get2DDataValue() + 2) & 3;
    }

    protected List<double[]> boxesFor(BlockState state) {
        return boxes;
    }

    protected VoxelShape buildShape(BlockState state) {
        int turns = turns(state);
        VoxelShape shape = Shapes.empty();
        for (double[] box : boxesFor(state)) {
            double[] turned = turn(box, turns);
            shape = Shapes.or(shape, Shapes.box(turned[0] / 16.0, turned[1] / 16.0, turned[2] / 16.0,
                    turned[3] / 16.0, turned[4] / 16.0, turned[5] / 16.0));
        }
        return shape;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return buildShape(state);
    }

    /** A box turned clockwise around the block centre by quarter turns: (x, z) becomes (16 - z, x). */
    static double[] turn(double[] box, int turns) {
        double x1 = box[0], z1 = box[2], x2 = box[3], z2 = box[5];
        for (int i = 0; i < (turns & 3); i++) {
            double nx1 = 16.0 - z2, nx2 = 16.0 - z1, nz1 = x1, nz2 = x2;
            x1 = nx1;
            x2 = nx2;
            z1 = nz1;
            z2 = nz2;
        }
        return new double[]{x1, box[1], z1, x2, box[4], z2};
    }
}
