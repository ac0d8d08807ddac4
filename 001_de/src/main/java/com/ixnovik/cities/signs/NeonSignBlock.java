/*
 * Neon sign of kind NEON in widths 2 and 3, each a nested subclass that supplies its own PART
 * range and codec. create picks the subclass by width and rejects any other width. The shared
 * state definition combines the subclass's part property with a LIT flag.
 */
package com.ixnovik.cities.signs;

import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** Neon sign; each width has its own subclass with its own PART property. */
public abstract class NeonSignBlock extends SignBlock {

    public static final BooleanProperty LIT = BooleanProperty.m_61465_("lit");
    public static final int LIGHT_WHEN_LIT = 6;

    protected NeonSignBlock(BlockBehaviour.Properties properties, int width) {
        super(properties, SignKind.NEON, width);
    }

    /**
     * create(3, p) returns a W3 with PART 0..2, while create(4, p) throws
     * IllegalArgumentException.
     */
    public static NeonSignBlock create(int width, BlockBehaviour.Properties properties) {
        return switch (width) {
            case 2 -> new W2(properties);
            case 3 -> new W3(properties);
            default -> throw new IllegalArgumentException("neon sign width must be 2..3, got " + width);
        };
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        // partProperty() runs the subclass override; its static PART is initialised before any
        // instance is built, so it is never null here. Unlike the other sign blocks in these
        // files, no WEAR is passed.
        builder.m_61104_(partProperty(), LIT);
    }

    public static final class W2 extends NeonSignBlock {
        /**
         * Two part values for width 2.
         */
        public static final IntegerProperty PART = IntegerProperty.m_61631_("part", 0, 1);
        /**
         * Only properties reach the constructor, which fixes the width at 2.
         */
        private static final MapCodec<W2> CODEC = Port211.simpleCodec(W2::new);

        public W2(BlockBehaviour.Properties properties) {
            super(properties, 2);
        }

        @Override
        public IntegerProperty partProperty() {
            return PART;
        }

        @Override
        protected MapCodec<W2> codec() {
            return CODEC;
        }
    }

    public static final class W3 extends NeonSignBlock {
        /**
         * Three part values for width 3.
         */
        public static final IntegerProperty PART = IntegerProperty.m_61631_("part", 0, 2);
        private static final MapCodec<W3> CODEC = Port211.simpleCodec(W3::new);

        public W3(BlockBehaviour.Properties properties) {
            super(properties, 3);
        }

        @Override
        public IntegerProperty partProperty() {
            return PART;
        }

        @Override
        protected MapCodec<W3> codec() {
            return CODEC;
        }
    }
}
