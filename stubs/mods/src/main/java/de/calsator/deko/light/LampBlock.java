// Stand-in for de.calsator.deko.light.LampBlock (outside code that cannot be had here); members as the pack calls them.
package de.calsator.deko.light;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A lamp: its outline is the union of its plates turned to its facing; its collision comes from
 * the collision table of its model (per facing), or none when the model has no table.
 */
public class LampBlock extends HorizontalDirectionalBlock {
    private static final VoxelShape NO_TABLE = Shapes.empty();
    private static final Map<String, Map<String, double[][]>> COLLISIONS = new HashMap<>();

    public final LampSpec spec;
    public final boolean wired;

    public LampBlock(Block.Properties properties, LampSpec spec, boolean wired) {
        super(properties);
        this.spec = Objects.requireNonNull(spec, "spec");
        this.wired = wired;
    }

    /** Registers the collision boxes of a lamp model ("id" or "id_wired") for one facing. */
    public static synchronized void registerCollision(String model, Direction facing, double[][] boxes) {
        COLLISIONS.computeIfAbsent(model, m -> new HashMap<>()).put(facing.name().toLowerCase(Locale.ROOT), boxes.clone());
    }

    /** The outline of the whole lamp. */
    public VoxelShape outline(BlockState state) {
        VoxelShape shape = Shapes.empty();
        for (int plate = 0; plate < LampSpec.PLATES; plate++) shape = Shapes.or(shape, shape(plate, state));
        return shape;
    }

    public VoxelShape collision(BlockState state) {
        return formCollision(state);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return outline(state);
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return collision(state);
    }

    private VoxelShape shape(int plate, BlockState state) {
        double[] box = spec.plates().get(plate);
        return turned(box, state.getValue(FACING));
    }

    private VoxelShape formCollision(BlockState state) {
        Map<String, double[][]> table = collTable().get(spec.id() + (wired ? "_wired" : ""));
        double[][] boxes = table == null ? null : table.get(collKey(state));
        if (boxes == null) return NO_TABLE;
        VoxelShape shape = Shapes.empty();
        for (double[] box : boxes) {
            shape = Shapes.or(shape, Shapes.box(box[0] / 16.0, box[1] / 16.0, box[2] / 16.0, box[3] / 16.0,
                    box[4] / 16.0, box[5] / 16.0));
        }
        return shape;
    }

    private static synchronized Map<String, Map<String, double[][]>> collTable() {
        return COLLISIONS;
    }

    static String collKey(BlockState state) {
        return state.getValue(FACING).name().toLowerCase(Locale.ROOT);
    }

    private static VoxelShape turned(double[] box, Direction facing) {
        double x1 = box[0], z1 = box[2], x2 = box[3], z2 = box[5];
        for (int i = 0; i < ((facing.get2DDataValue() + 2) & 3); i++) {
            double nx1 = 16.0 - z2, nx2 = 16.0 - z1, nz1 = x1, nz2 = x2;
            x1 = nx1;
            x2 = nx2;
            z1 = nz1;
            z2 = nz2;
        }
        return Shapes.box(x1 / 16.0, box[1] / 16.0, z1 / 16.0, x2 / 16.0, box[4] / 16.0, z2 / 16.0);
    }
}
