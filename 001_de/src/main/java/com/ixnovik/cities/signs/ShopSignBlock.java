/*
 * Shop sign in widths 3, 4 and 5, each a nested subclass whose PART runs from 0 to width minus one
 * and which has its own codec. create chooses the subclass by width and passes the caller's
 * SignKind through unchanged. The shared state definition combines the subclass's part property
 * with WEAR.
 */
package com.ixnovik.cities.signs;

import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Shop sign of width 3..5; each width has its own subclass with its own PART property.
 * Codec-decoded instances are always typed {@link SignKind#FASCIA_BOX}.
 */
public abstract class ShopSignBlock extends SignBlock {

    protected ShopSignBlock(BlockBehaviour.Properties properties, SignKind kind, int width) {
        super(properties, kind, width);
    }

    /**
     * create(4, kind, p) gives a W4 with PART 0..3; any width outside 3..5 throws
     * IllegalArgumentException.
     */
    public static ShopSignBlock create(int width, SignKind kind, BlockBehaviour.Properties properties) {
        return switch (width) {
            case 3 -> new W3(properties, kind);
            case 4 -> new W4(properties, kind);
            case 5 -> new W5(properties, kind);
            default -> throw new IllegalArgumentException("shop sign width must be 3..5, got " + width);
        };
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        // partProperty() resolves to the subclass, whose static PART is initialised before the
        // constructor runs, so it is never null when the state definition is built.
        builder.m_61104_(partProperty(), WEAR);
    }

    public static final class W3 extends ShopSignBlock {
        public static final IntegerProperty PART = IntegerProperty.m_61631_("part", 0, 2);
        /**
         * Only properties reach this lambda, so the kind given to create cannot travel through the
         * codec.
         */
        private static final MapCodec<W3> CODEC =
            Port211.simpleCodec(properties -> new W3(properties, SignKind.FASCIA_BOX));

        /**
         * kind is forwarded without checks; the class itself fixes the width at 3.
         */
        public W3(BlockBehaviour.Properties properties, SignKind kind) {
            super(properties, kind, 3);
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

    public static final class W4 extends ShopSignBlock {
        /**
         * Four part values for width 4.
         */
        public static final IntegerProperty PART = IntegerProperty.m_61631_("part", 0, 3);
        private static final MapCodec<W4> CODEC =
            Port211.simpleCodec(properties -> new W4(properties, SignKind.FASCIA_BOX));

        public W4(BlockBehaviour.Properties properties, SignKind kind) {
            super(properties, kind, 4);
        }

        @Override
        public IntegerProperty partProperty() {
            return PART;
        }

        @Override
        protected MapCodec<W4> codec() {
            return CODEC;
        }
    }

    public static final class W5 extends ShopSignBlock {
        /**
         * Five part values for width 5.
         */
        public static final IntegerProperty PART = IntegerProperty.m_61631_("part", 0, 4);
        private static final MapCodec<W5> CODEC =
            Port211.simpleCodec(properties -> new W5(properties, SignKind.FASCIA_BOX));

        public W5(BlockBehaviour.Properties properties, SignKind kind) {
            super(properties, kind, 5);
        }

        @Override
        public IntegerProperty partProperty() {
            return PART;
        }

        @Override
        protected MapCodec<W5> codec() {
            return CODEC;
        }
    }
}
