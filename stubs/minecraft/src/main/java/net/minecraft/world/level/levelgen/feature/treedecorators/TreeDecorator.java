// Stand-in for net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecorator (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.feature.treedecorators;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** Adds blocks around a finished tree; written as {"type": id of its registered kind, fields}. */
public abstract class TreeDecorator {
    /** CODEC: dispatched over the built-in tree decorator type registry. */
    public static final Codec<TreeDecorator> f_70383_ = BuiltInRegistries.TREE_DECORATOR_TYPE.byNameCodec()
            .dispatch(TreeDecorator::m_6663_, TreeDecoratorType::m_70412_);

    /** type. */
    protected abstract TreeDecoratorType<?> m_6663_();

    /** place. */
    public abstract void m_214187_(Context context);

    /**
     * What a decorator works with: the level to read, where to write, the random and the tree's logs (the leaf
     * and root positions are taken as the game's constructor has them; no decorator here reads them).
     */
    public static final class Context {
        private final BlockGetter level;
        private final BiConsumer<BlockPos, BlockState> decorationSetter;
        private final RandomSource random;
        private final List<BlockPos> logs;

        public Context(BlockGetter level, BiConsumer<BlockPos, BlockState> decorationSetter, RandomSource random,
                Set<BlockPos> logs, Set<BlockPos> leaves, Set<BlockPos> roots) {
            this.level = level;
            this.decorationSetter = decorationSetter;
            this.random = random;
            // Leaves and roots are dropped here, so Minecraft's leaves and roots accessors are
            // absent, and logs are ordered by y, then x, then z, whereas Minecraft sorts them by y
            // alone.
            this.logs = sorted(logs);
        }

        /** Bottom up (then by x and z), so the order does not depend on the set's. */
        private static List<BlockPos> sorted(Set<BlockPos> positions) {
            List<BlockPos> list = new ArrayList<>(positions);
            list.sort(Comparator.comparingInt(BlockPos::m_123342_).thenComparingInt(BlockPos::m_123341_)
                    .thenComparingInt(BlockPos::m_123343_));
            return list;
        }

        /** setBlock: hands the state to the tree's block setter. */
        public void m_226061_(BlockPos pos, BlockState state) {
            decorationSetter.accept(pos, state);
        }

        /** isAir. */
        public boolean m_226059_(BlockPos pos) {
            return level.m_8055_(pos).m_60795_();
        }

        /** random. */
        public RandomSource m_226067_() {
            return random;
        }

        /** logs, lowest first. */
        public List<BlockPos> m_226068_() {
            return logs;
        }
    }
}
