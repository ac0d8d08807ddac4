/*
 * A decorative block that faces one of four horizontal directions and has a fixed shape, turned to
 * match that facing. The constructor builds four copies of the given shape, each a further quarter
 * turn clockwise, indexed north, east, south, west. So the shape passed in is the north-facing
 * one, and that is also the default state. The collision result and pathfinding depend on the
 * collidable flag, while the shape lookup itself never changes. The occlusion method always
 * returns an empty shape.
 */
package de.quavero.settlements.runtime.registry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class StaticDecorBlock extends Block {
    private final VoxelShape[] shapes;
    private final boolean collidable;

    public StaticDecorBlock(BlockBehaviour.Properties properties, VoxelShape shape, boolean collidable) {
        super(properties);
        // Index n holds the shape turned n quarter turns clockwise, which matches index() because
        // north, east, south, west run clockwise seen from above.
        this.shapes = new VoxelShape[]{
                shape,
                rotateClockwise(shape),
                rotateClockwise(rotateClockwise(shape)),
                rotateClockwise(rotateClockwise(rotateClockwise(shape)))
        };
        this.collidable = collidable;
        // Defaults to NORTH, the facing whose shape is the unrotated one passed in.
        m_49959_(f_49792_.m_61090_().m_61124_(BlockStateProperties.f_61374_, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Declares the facing property; without it, setting the facing in the constructor and on
        // placement would fail.
        builder.m_61104_(BlockStateProperties.f_61374_);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The facing is the opposite of the direction the placement context reports, turned around
        // with m_122424_.
        return m_49966_().m_61124_(
                BlockStateProperties.f_61374_,
                context.m_8125_().m_122424_());
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Rotation is applied to the stored facing only; the matching shape then follows through
        // the index lookup.
        return state.m_61124_(BlockStateProperties.f_61374_,
                rotation.m_55954_(state.m_61143_(BlockStateProperties.f_61374_)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // The mirror is first turned into a rotation for the current facing, then applied like any
        // rotation.
        return m_6843_(state, mirror.m_54846_(state.m_61143_(BlockStateProperties.f_61374_)));
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Every state has a horizontal facing, so index() only sees the four cases it maps.
        return shapes[index(state.m_61143_(BlockStateProperties.f_61374_))];
    }

    @Override
    public VoxelShape m_5939_(
            BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // When not collidable, the block still returns its shape from the first lookup but gives
        // an empty collision shape.
        return collidable ? m_5940_(state, level, pos, context) : Shapes.m_83040_();
    }

    @Override
    public VoxelShape m_7952_(BlockState state, BlockGetter level, BlockPos pos) {
        // Always empty, whatever the facing or the collidable flag.
        return Shapes.m_83040_();
    }

    @Override
    public boolean m_7357_(
            BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        // Paths may cross the block only when it has no collision shape, so this stays in step
        // with the collision method above.
        return !collidable;
    }

    private static int index(Direction direction) {
        // Throws for up and down rather than picking a shape.
        return switch (direction) {
            case NORTH -> 0;
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> throw new IllegalArgumentException("horizontal direction required");
        };
    }

    // Rotates the shape a quarter turn clockwise around the vertical axis of the block.
    private static VoxelShape rotateClockwise(VoxelShape shape) {
        // The one-element array lets the lambda replace the running union for each box of the
        // shape.
        VoxelShape[] result = new VoxelShape[]{Shapes.m_83040_()};
        // Box corners come in block units (0 to 1) and are scaled by 16 to the pixel units the box
        // factory takes. Each box maps x to 16 minus z and z to x. For example, the west half (x 0
        // to 0.5, z 0 to 1) becomes x 0 to 16, z 0 to 8 pixels, which is the north half: a
        // clockwise quarter turn seen from above.
        shape.m_83286_((minX, minY, minZ, maxX, maxY, maxZ) -> result[0] =
                Shapes.m_83110_(
                        result[0],
                        Block.m_49796_(
                                16.0 - maxZ * 16.0,
                                minY * 16.0,
                                minX * 16.0,
                                16.0 - minZ * 16.0,
                                maxY * 16.0,
                                maxX * 16.0)));
        return result[0].m_83296_();
    }
}
