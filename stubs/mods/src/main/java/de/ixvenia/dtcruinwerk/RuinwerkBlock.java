// Stand-in for de.ixvenia.dtcruinwerk.RuinwerkBlock (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtcruinwerk;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A ruin block from the {@link Catalog}: shaped by its entry, turned with its facing. */
public class RuinwerkBlock extends HorizontalDirectionalBlock {
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    private final Catalog.Entry entry;

    public RuinwerkBlock(Block.Properties properties, Catalog.Entry entry) {
        super(properties);
        this.entry = Objects.requireNonNull(entry, "entry");
    }

    public Catalog.Entry entry() {
        return entry;
    }

    /** The state's shape: the entry's boxes turned to the facing plus the entry's own turn. */
    public VoxelShape shape(BlockState state) {
        return buildShape(entry.shape(), turn(state.getValue(FACING), entry.turn()));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape(state);
    }

    /** The direction turned clockwise by quarter turns. */
    static Direction turn(Direction original, int times) {
        Direction result = original;
        for (int i = 0; i < (times & 3); i++) result = result.m_122427_();
        return result;
    }

    /** The boxes (modelled facing north) turned to face {@code facing}. */
    static VoxelShape buildShape(double[][] cuboids, Direction facing) {
        int turns = (facing.get2DDataValue() + 2) & 3;
        VoxelShape shape = Shapes.empty();
        for (double[] box : cuboids) {
            double x1 = box[0], z1 = box[2], x2 = box[3], z2 = box[5];
            for (int i = 0; i < turns; i++) {
                double nx1 = 16.0 - z2, nx2 = 16.0 - z1, nz1 = x1, nz2 = x2;
                x1 = nx1;
                x2 = nx2;
                z1 = nz1;
                z2 = nz2;
            }
            shape = Shapes.or(shape, Shapes.box(x1 / 16.0, box[1] / 16.0, z1 / 16.0, x2 / 16.0, box[4] / 16.0, z2 / 16.0));
        }
        return shape;
    }
}
