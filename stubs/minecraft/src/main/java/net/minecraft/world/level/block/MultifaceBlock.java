// Stand-in for net.minecraft.world.level.block.MultifaceBlock (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A thin growth on any of the six faces of its cell (glow lichen ...). */
public class MultifaceBlock extends Block {
    private static final java.util.Map<Direction, BooleanProperty> PROPERTY_BY_DIRECTION = new java.util.EnumMap<>(java.util.Map.of(
            Direction.NORTH, BlockStateProperties.NORTH, Direction.EAST, BlockStateProperties.EAST, Direction.SOUTH, BlockStateProperties.SOUTH,
            Direction.WEST, BlockStateProperties.WEST, Direction.UP, BlockStateProperties.UP, Direction.DOWN, BlockStateProperties.DOWN));

    public MultifaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        BlockState s = defaultBlockState();
        for (BooleanProperty p : PROPERTY_BY_DIRECTION.values()) {
            if (s.hasProperty(p)) s = s.setValue(p, false);
        }
        registerDefaultState(s);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // All six faces are added unconditionally, while the real class adds only the faces its
        // isFaceSupported hook accepts; this stub has no such hook, so a subclass cannot drop
        // faces.
        for (BooleanProperty p : PROPERTY_BY_DIRECTION.values()) builder.add(p);
    }

    public static BooleanProperty getFaceProperty(Direction d) { return PROPERTY_BY_DIRECTION.get(d); }
    public static BooleanProperty m_153933_(Direction d) { return getFaceProperty(d); }

    public static boolean hasFace(BlockState state, Direction d) {
        BooleanProperty p = getFaceProperty(d);
        return state.hasProperty(p) && state.getValue(p);
    }
    public static boolean m_153900_(BlockState state, Direction d) { return hasFace(state, d); }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        VoxelShape s = Shapes.empty();
        for (Direction d : Direction.values()) {
            if (!hasFace(state, d)) continue;
            s = Shapes.or(s, switch (d) {
                case DOWN -> Block.box(0, 0, 0, 16, 1, 16);
                case UP -> Block.box(0, 15, 0, 16, 16, 16);
                case NORTH -> Block.box(0, 0, 0, 16, 16, 1);
                case SOUTH -> Block.box(0, 0, 15, 16, 16, 16);
                case WEST -> Block.box(0, 0, 0, 1, 16, 16);
                case EAST -> Block.box(15, 0, 0, 16, 16, 16);
            });
        }
        return s;
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return Shapes.empty(); }
}
