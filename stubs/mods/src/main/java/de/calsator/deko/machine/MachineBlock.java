// Stand-in for de.calsator.deko.machine.MachineBlock (outside code that cannot be had here); members as the pack calls them.
package de.calsator.deko.machine;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A machine of one or more parts with a shown state (off, running, ...). Each part's shape comes
 * from the spec's boxes for the state, turned to the facing.
 */
public class MachineBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    /** Properties made for the block being constructed (the state definition is built in super). */
    private static final ThreadLocal<IntegerProperty[]> PENDING = new ThreadLocal<>();

    public final MachineSpec spec;
    public final IntegerProperty part;
    public final IntegerProperty state;

    public MachineBlock(Block.Properties properties, MachineSpec spec) {
        super(prepare(properties, spec));
        IntegerProperty[] made = PENDING.get();
        PENDING.remove();
        this.spec = spec;
        this.part = made[0];
        this.state = made[1];
    }

    private static Block.Properties prepare(Block.Properties properties, MachineSpec spec) {
        Objects.requireNonNull(spec, "spec");
        PENDING.set(new IntegerProperty[]{
                spec.parts() > 1 ? IntegerProperty.create("part", 0, spec.parts() - 1) : null,
                spec.states > 1 ? IntegerProperty.create("state", 0, spec.states - 1) : null});
        return properties;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
        IntegerProperty[] made = PENDING.get();
        if (made != null) {
            if (made[0] != null) builder.add(made[0]);
            if (made[1] != null) builder.add(made[1]);
        }
    }

    /** The state shown (0 when the machine has one state). */
    public int machineState(BlockState blockState) {
        return state == null ? 0 : blockState.getValue(state);
    }

    /** Shows the state (clamped to the machine's states) on the block at the position. */
    public void setMachineState(Level level, BlockPos pos, BlockState blockState, int value) {
        if (state == null) return;
        int clamped = Math.max(0, Math.min(spec.states - 1, value));
        level.m_7731_(pos, blockState.setValue(state, clamped), 3);
    }

    /** The shape of the block's part in its state. */
    public VoxelShape shape(BlockState blockState) {
        int index = machineState(blockState);
        List<List<double[]>> parts = spec.boxesByState.get(Math.min(index, spec.states - 1));
        int partIndex = part == null ? 0 : blockState.getValue(part);
        return buildShape(parts.get(Math.min(partIndex, spec.parts() - 1)), blockState.getValue(FACING));
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape(state);
    }

    private static VoxelShape buildShape(List<double[]> boxes, Direction facing) {
        int turns = (facing.get2DDataValue() + 2) & 3;
        VoxelShape shape = Shapes.empty();
        for (double[] box : boxes) {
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
