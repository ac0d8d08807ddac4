package com.ixnovik.cities.signs;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Base block for every sign in this mod, laid out as a {@code columns x rows}
 * grid of cells.
 * <p>
 * Each cell is a separate <em>part</em>, selected by {@link #partProperty()}.
 * Part {@code 0} is the placed position; the other parts are filled in around
 * it on placement (see {@link #m_6402_}).
 */
public abstract class SignBlock extends HorizontalDirectionalBlock {

    /** Mount wear: 0 fresh, 1 scuffed, 2 weathered. */
    public static final IntegerProperty WEAR = IntegerProperty.m_61631_("wear", 0, 2);

    private final SignKind kind;
    private final int columns;

    /**
     * Collision shapes: {@code shapes[horizontalRotation][part]}. The part
     * shapes are rotated (see {@link SignGeometry}) and OR-combined from the
     * kind's boxes.
     */
    private final VoxelShape[][] shapes;

    protected SignBlock(BlockBehaviour.Properties properties, SignKind kind, int columns) {
        super(properties);
        this.kind = kind;
        this.columns = columns;

        // Shapes depend only on the facing and the part, so precompute them once.
        int parts = Math.max(1, columns * kind.rows);
        this.shapes = new VoxelShape[4][parts];
        // The collision lookup picks row rot through facingIndex, so rot 0 to 3 must mean NORTH,
        // EAST, SOUTH, WEST in that order.
        for (int rot = 0; rot < 4; rot++) {
            for (int part = 0; part < parts; part++) {
                // Start empty and OR in each box; SignShapes gives every part at least one box.
                VoxelShape shape = Shapes.m_83040_();
                for (double[] b : SignShapes.north(kind, part)) {
                    double[] r = SignGeometry.rotate(b, rot);
                    shape = Shapes.m_83110_(shape,
                            Block.m_49796_(r[0], r[1], r[2], r[3], r[4], r[5]));
                }
                shapes[rot][part] = shape;
            }
        }

        this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH));
    }

    /** The mounting style this block renders as. */
    public SignKind kind() {
        return kind;
    }

    /** Number of cells across. */
    public final int columns() {
        return columns;
    }

    /** Number of cell rows, as given by the kind. */
    public int rows() {
        return kind.rows;
    }

    /**
     * The blockstate property that selects which cell this state renders, or
     * {@code null} for a block that has none.
     */
    @Nullable
    public abstract IntegerProperty partProperty();

    /** The part index encoded in {@code state}; {@code 0} for blocks without a part property. */
    public int part(BlockState state) {
        IntegerProperty property = partProperty();
        return property == null ? 0 : state.m_61143_(property);
    }

    protected abstract MapCodec<? extends SignBlock> codec();

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Only the facing is added here; a subclass using WEAR or a part property must add it to
        // the builder itself.
        builder.m_61104_(f_54117_);
    }

    /** Stable array index for the four horizontal facings. */
    static int facingIndex(Direction facing) {
        // NORTH and any vertical direction map to 0.
        return switch (facing) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        VoxelShape[] parts = shapes[facingIndex(state.m_61143_(f_54117_))];
        int part = part(state);
        // A part index outside the precomputed range falls back to part 0's shape instead of
        // throwing.
        return parts[part >= 0 && part < parts.length ? part : 0];
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        Direction click = context.m_43719_();
        // Top or bottom face clicks fall back to the side opposite the placer's facing.
        Direction horizontal = click.m_122434_().m_122479_() ? click : context.m_8125_().m_122424_();
        return this.m_49966_().m_61124_(f_54117_, horizontal);
    }

    /**
     * Fills the remaining cells of the grid after placement, server-side only.
     */
    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        IntegerProperty property = partProperty();
        // Placement is done only on the server, and a block without a part property is a single
        // cell.
        if (level.m_5776_() || property == null) {
            return;
        }

        // The placed cell becomes part 0.
        BlockState master = state.m_61124_(property, 0);
        // Rewrite the placed cell only if its state was not already part 0; flag 3 updates
        // neighbours and sends the change to clients.
        if (master != state) {
            level.m_7731_(pos, master, 3);
        }

        Direction facing = state.m_61143_(f_54117_);
        // Part 0 is pos itself. If columns times rows is 0, nothing else is placed.
        for (int part = 1; part < columns() * rows(); part++) {
            BlockPos cell = SignLayout.partPos(pos, facing, part, columns());
            // Only fill cells whose current block can be replaced.
            if (level.m_8055_(cell).m_247087_()) {
                // Each cell copies the master state, so it shares the facing and every other
                // property except the part.
                level.m_7731_(cell, master.m_61124_(property, part), 3);
            }
        }
    }
}
