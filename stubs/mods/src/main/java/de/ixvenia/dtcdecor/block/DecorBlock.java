// Stand-in for de.ixvenia.dtcdecor.block.DecorBlock (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtcdecor.block;

import de.ixvenia.dtcdecor.spec.BlockSpec;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A decor block shaped by its {@link BlockSpec}: one baked shape per shape key. */
public class DecorBlock extends Block {
    protected final BlockSpec spec;
    private final Map<String, VoxelShape> baked = new ConcurrentHashMap<>();

    public DecorBlock(Block.Properties properties, BlockSpec spec) {
        super(properties);
        this.spec = Objects.requireNonNull(spec, "spec");
    }

    public BlockSpec spec() {
        return spec;
    }

    /** The state's shape, baked once per shape key. */
    public VoxelShape shape(BlockState state) {
        return baked.computeIfAbsent(shapeKey(state), this::bakeShape);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape(state);
    }

    private VoxelShape bakeShape(String shapeKey) {
        VoxelShape shape = Shapes.empty();
        for (double[] box : spec.boxesFor(shapeKey)) {
            shape = Shapes.or(shape, Shapes.box(box[0] / 16.0, box[1] / 16.0, box[2] / 16.0,
                    box[3] / 16.0, box[4] / 16.0, box[5] / 16.0));
        }
        return shape;
    }

    /** The facing's name ("north" without a facing). */
    private static String shapeKey(BlockState state) {
        return state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? state.getValue(BlockStateProperties.HORIZONTAL_FACING).name().toLowerCase(Locale.ROOT) : "north";
    }
}
