/*
 * Defines a decoration hung across an opening, with a horizontal facing and a laundry piece. A
 * static table, built once when the class loads, maps each piece to its outline boxes in every
 * rotation, and outline looks up the pair of piece and facing. Placement sets the facing from the
 * clicked face and scrambles the packed position into an index into the piece list.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.DekoProps;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Clothesline across an opening with one laundry piece hanging on it; the piece is chosen from the position
 * on placement. Each piece's outline is the rope plus the piece.
 */
public final class ClotheslineBlock extends DekoBlock {
    private static final MapCodec<ClotheslineBlock> CODEC = Port211.simpleCodec(ClotheslineBlock::new);

    /**
     * Every Laundry value needs an entry, since placement can pick any of them and outline indexes
     * straight into the entry it gets.
     */
    private static final Map<DekoProps.Laundry, VoxelShape[]> SHAPES = new EnumMap<>(DekoProps.Laundry.class);

    static {
        // The rope box spans the full block width at the top; each piece box hangs up to y 14,
        // just under the rope, and concat puts it after the rope numbers.
        double[] rack = {0.0, 14.0, 7.25, 16.0, 16.0, 8.75};
        SHAPES.put(DekoProps.Laundry.ROPE, DekoShapes.rotations(rack));
        SHAPES.put(DekoProps.Laundry.SHIRT, DekoShapes.rotations(concat(rack, 1.5, 5.5, 7.5, 14.5, 14.0, 8.5)));
        SHAPES.put(DekoProps.Laundry.TROUSERS, DekoShapes.rotations(concat(rack, 4.5, 1.0, 7.5, 11.5, 14.0, 8.5)));
        SHAPES.put(DekoProps.Laundry.TOWEL, DekoShapes.rotations(concat(rack, 3.0, 7.5, 7.25, 13.0, 14.0, 8.75)));
        SHAPES.put(DekoProps.Laundry.SHEET, DekoShapes.rotations(concat(rack, 0.5, 0.5, 7.25, 15.5, 14.0, 8.75)));
        SHAPES.put(DekoProps.Laundry.SOCKS, DekoShapes.rotations(concat(rack, 1.5, 8.5, 7.5, 14.0, 14.0, 8.5)));
    }

    public ClotheslineBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(DekoProps.LAUNDRY, DekoProps.Laundry.SHIRT));
    }

    /**
     * Returns a new array holding the rope's numbers followed by the piece's, leaving both inputs
     * as they were.
     */
    private static double[] concat(double[] rack, double... piece) {
        double[] merged = new double[rack.length + piece.length];
        System.arraycopy(rack, 0, merged, 0, rack.length);
        System.arraycopy(piece, 0, merged, rack.length, piece.length);
        return merged;
    }

    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_, DekoProps.LAUNDRY);
    }

    @Override
    protected Mount mount(BlockState state) {
        return Mount.OPENING;
    }

    @Override
    protected VoxelShape outline(BlockState state) {
        return SHAPES.get(state.m_61143_(DekoProps.LAUNDRY))[DekoShapes.index(state.m_61143_(f_54117_))];
    }

    @Override
    @Nullable
    public BlockState m_5573_(BlockPlaceContext context) {
        // on a side face the line runs along the clicked wall; on a floor or ceiling face it faces the player
        Direction clicked = context.m_43719_();
        // Example: clicking a north face turns clockwise to face east; on a floor or ceiling the
        // facing is the opposite of the player's horizontal direction.
        Direction facing = clicked.m_122434_().m_122479_() ? clicked.m_122427_() : context.m_8125_().m_122424_();
        // Multiplying the packed position by a large odd constant and folding the high bits down
        // with the shift spreads neighbouring positions over the pieces.
        long mix = context.m_8083_().m_121878_() * -7046029254386353131L;
        mix ^= mix >>> 29;
        DekoProps.Laundry[] pieces = DekoProps.Laundry.values();
        // floorMod keeps the index in 0 to length minus 1 even for a negative mix: with six
        // pieces, a mix of -7 gives 5, where % would give -1.
        return m_49966_().m_61124_(f_54117_, facing)
                .m_61124_(DekoProps.LAUNDRY, pieces[(int) Math.floorMod(mix, (long) pieces.length)]);
    }
}
