/*
 * Registers two decorative blocks with horizontal facing, a warning sign and a stack of cement
 * bags, each with a matching block item, under the "b7_roads" namespace. They are added only when
 * register is given the event bus. Both blocks share a base class that takes boxes authored for
 * the north facing. It derives the east, south and west shapes by turning those boxes a quarter
 * turn at a time, once in the constructor.
 */
package com.ixnovik.roadnetwork.construction;

import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.BlockRegister;
import de.calsator.world.port211.ItemRegister;
import de.calsator.world.port211.Port211;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.RegistryObject;

/**
 * Decorative construction props. Shapes are element bounds in pixels, mapped by block = pixel/16.
 */
public final class ConstructionEndBlocks {
    /**
     * Both registers must stay declared above the RegistryObject fields, because static fields
     * initialize in textual order and the registrations below call them.
     */
    private static final BlockRegister BLOCKS = BlockRegister.create("b7_roads");
    private static final ItemRegister ITEMS = ItemRegister.create("b7_roads");

    public static final RegistryObject<WarningSignBlock> WARNING_SIGN = BLOCKS.registerBlock(
        "construction_warning_sign", WarningSignBlock::new,
        properties().m_284180_(MapColor.f_283832_).m_60918_(SoundType.f_56743_));
    public static final RegistryObject<CementBagsBlock> CEMENT_BAGS = BLOCKS.registerBlock(
        "construction_cement_bags", CementBagsBlock::new,
        properties().m_284180_(MapColor.f_283761_).m_60918_(SoundType.f_56746_));
    /**
     * Each item uses the same id as its block and refers to the block's RegistryObject.
     */
    public static final RegistryObject<BlockItem> WARNING_SIGN_ITEM = ITEMS.registerSimpleBlockItem(
        "construction_warning_sign", WARNING_SIGN);
    public static final RegistryObject<BlockItem> CEMENT_BAGS_ITEM = ITEMS.registerSimpleBlockItem(
        "construction_cement_bags", CEMENT_BAGS);

    private ConstructionEndBlocks() {
    }

    /**
     * Builds a new properties chain on each call, which each registration then extends with its
     * own MapColor and SoundType.
     */
    private static BlockBehaviour.Properties properties() {
        return BlockBehaviour.Properties.m_284310_()
            .m_60913_(1.5F, 3.0F).m_60955_().m_278166_(PushReaction.BLOCK);
    }

    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
    }

    /** Horizontal-facing prop whose shape is one authored box set rotated for each facing. */
    private abstract static class StaticFacingProp extends HorizontalDirectionalBlock {
        /**
         * Computed once per block instance, so looking up a shape only selects one of these four
         * fields.
         */
        private final VoxelShape north;
        private final VoxelShape east;
        private final VoxelShape south;
        private final VoxelShape west;

        protected StaticFacingProp(BlockBehaviour.Properties properties, double[][] boxes) {
            super(properties);
            // The second argument is the number of quarter turns from the authored north boxes: 0
            // for north, 1 for east, 2 for south and 3 for west.
            north = shape(boxes, 0);
            east = shape(boxes, 1);
            south = shape(boxes, 2);
            west = shape(boxes, 3);
            m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH));
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            builder.m_61104_(f_54117_);
        }

        @Override
        public BlockState m_5573_(BlockPlaceContext context) {
            return m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_());
        }

        @Override
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos,
                                  CollisionContext context) {
            // Any facing other than the four horizontal ones throws, since no shape is stored for
            // it.
            return switch (state.m_61143_(f_54117_)) {
                case NORTH -> north;
                case EAST -> east;
                case SOUTH -> south;
                case WEST -> west;
                default -> throw new IllegalStateException("Horizontal facing required");
            };
        }

        @Override
        public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos,
                                   CollisionContext context) {
            // Returns exactly the shape from m_5940_, so both queries agree for every facing.
            return m_5940_(state, level, pos, context);
        }

        /**
         * Each turn sets the new x to 16 minus the old z and the new z to the old x. This is a
         * quarter turn about the block centre at (8, 8) that sends the north edge to the east
         * edge, and heights are left unchanged. Example: the sign base spanning x 3..13 and z
         * 4..12 becomes x 4..12 and z 3..13 after one turn. The board spanning x 1..15 and z 7..9
         * becomes x 7..9 and z 1..15.
         */
        private static VoxelShape shape(double[][] boxes, int rotations) {
            VoxelShape shape = Shapes.m_83040_();
            for (double[] box : boxes) {
                double x1 = box[0], z1 = box[2], x2 = box[3], z2 = box[5];
                for (int r = 0; r < rotations; r++) {
                    // Both new x bounds are taken from the old z bounds before z is overwritten,
                    // and 16 minus the upper z gives the lower x, so each minimum stays below its
                    // maximum.
                    double nx1 = 16.0 - z2, nx2 = 16.0 - z1;
                    z1 = x1;
                    z2 = x2;
                    x1 = nx1;
                    x2 = nx2;
                }
                shape = Shapes.m_83110_(shape,
                    Block.m_49796_(x1, box[1], z1, x2, box[4], z2));
            }
            return shape;
        }
    }

    /** Warning sign silhouette: flat base, post and board. */
    public static final class WarningSignBlock extends StaticFacingProp {
        private static final MapCodec<WarningSignBlock> CODEC =
            Port211.simpleCodec(WarningSignBlock::new);
        public WarningSignBlock(BlockBehaviour.Properties p) {
            // Boxes are {x1, y1, z1, x2, y2, z2} in pixels. They form a 10 by 8 base one pixel
            // high, a 2 by 2 post reaching up to 8, and a board 14 pixels wide and 2 thick from
            // height 8 to 16.
            super(p, new double[][] {
                {3, 0, 4, 13, 1, 12}, {7, 1, 7, 9, 8, 9}, {1, 8, 7, 15, 16, 9}});
        }
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }
    }

    /** Cement bags silhouette: two lower bags plus two upper bags. */
    public static final class CementBagsBlock extends StaticFacingProp {
        private static final MapCodec<CementBagsBlock> CODEC =
            Port211.simpleCodec(CementBagsBlock::new);
        public CementBagsBlock(BlockBehaviour.Properties p) {
            // The lower bags stand side by side with a one-pixel gap between x 7.5 and 8.5. The
            // upper bags lie between heights 5 and 10 and are split the same way along z.
            super(p, new double[][] {
                {1, 0, 1, 7.5, 5, 15}, {8.5, 0, 1, 15, 5, 15},
                {2, 5, 2, 14, 10, 7.5}, {2, 5, 8.5, 14, 10, 14}});
        }
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }
    }
}
