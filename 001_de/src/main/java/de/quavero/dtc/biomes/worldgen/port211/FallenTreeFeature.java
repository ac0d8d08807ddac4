/*
 * Places a fallen tree. The stump goes at the origin and is always placed and decorated. A log
 * start two or three blocks out in a random horizontal direction is then moved onto ground by
 * groundStart and checked along its whole length by canPlaceLog. Only after both succeed does
 * placeLog place it, so a log is placed whole or not at all. The method reports success even when
 * no log fits. Decorators get a context whose log set holds either the stump alone or only the log
 * blocks.
 */
package de.quavero.dtc.biomes.worldgen.port211;

import com.mojang.serialization.Codec;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecorator;

/**
 * A stump with a log lying beside it, one or two blocks away in a random horizontal direction.
 * The log is placed only when every block of it is free and it never hangs over more than two
 * blocks of open ground in a row. Decorators then run on the stump and on the log.
 */
public class FallenTreeFeature extends Feature<FallenTreeConfiguration> {
    /** How far up and down the start of the log looks for ground. */
    private static final int GROUND_SEARCH = 6;
    /**
     * MAX_GAP is the most unsupported log blocks allowed in a row. STUMP_GAP is the distance from
     * the stump to the log start and is also taken off the sampled length.
     */
    private static final int MAX_GAP = 2;
    private static final int STUMP_GAP = 2;

    public FallenTreeFeature(Codec<FallenTreeConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<FallenTreeConfiguration> context) {
        FallenTreeConfiguration config = context.m_159778_();
        WorldGenLevel level = context.m_159774_();
        RandomSource random = context.m_225041_();
        BlockPos origin = context.m_159777_();
        placeStump(config, level, random, origin);
        Direction direction = Direction.Plane.HORIZONTAL.m_235690_(random);
        // The sampled length counts the stump's two-block gap.
        int length = config.logLength().m_214085_(random) - STUMP_GAP;
        // The random adds 0 or 1, so the start is two or three blocks from the origin.
        BlockPos.MutableBlockPos start = origin.m_5484_(direction, STUMP_GAP + random.m_188503_(2)).m_122032_();
        // A length of 0 or below skips the log: a sampled length of 2 gives 0, and 5 gives a
        // three-block log.
        if (length > 0 && groundStart(level, start) && canPlaceLog(level, length, start, direction)) {
            placeLog(config, level, random, length, start, direction);
        }
        return true;
    }

    private void placeStump(FallenTreeConfiguration config, WorldGenLevel level, RandomSource random,
            BlockPos origin) {
        level.m_7731_(origin, config.trunkProvider().m_213972_(random, origin), 3);
        decorate(level, random, Set.of(origin), config.stumpDecorators());
    }

    /** Moves start onto ground: first one up, then down until the block below carries a log. */
    private static boolean groundStart(WorldGenLevel level, BlockPos.MutableBlockPos start) {
        // Starting one block up lets the log climb a one-block step. The six tries cover one above
        // down to four below the first spot.
        start.m_122173_(Direction.UP);
        for (int i = 0; i < GROUND_SEARCH; i++) {
            if (free(level, start) && solidBelow(level, start)) {
                return true;
            }
            start.m_122173_(Direction.DOWN);
        }
        return false;
    }

    private static boolean canPlaceLog(WorldGenLevel level, int length, BlockPos start, Direction direction) {
        BlockPos.MutableBlockPos position = start.m_122032_();
        int gap = 0;
        for (int i = 0; i < length; i++) {
            if (!free(level, position)) {
                return false;
            }
            // The gap counts unsupported blocks in a row and resets on solid ground, so solid,
            // air, air passes but a third air in a row fails.
            gap = solidBelow(level, position) ? 0 : gap + 1;
            if (gap > MAX_GAP) {
                return false;
            }
            position.m_122173_(direction);
        }
        return true;
    }

    private void placeLog(FallenTreeConfiguration config, WorldGenLevel level, RandomSource random, int length,
            BlockPos start, Direction direction) {
        Set<BlockPos> logs = new HashSet<>();
        BlockPos.MutableBlockPos position = start.m_122032_();
        for (int i = 0; i < length; i++) {
            BlockState state = config.trunkProvider().m_213972_(random, position);
            // Only states with this axis property get it turned to the log's direction; other
            // blocks are placed as the provider gives them.
            if (state.m_61138_(RotatedPillarBlock.f_55923_)) {
                state = state.m_61124_(RotatedPillarBlock.f_55923_, direction.m_122434_());
            }
            level.m_7731_(position, state, 3);
            logs.add(position.m_7949_());
            position.m_122173_(direction);
        }
        decorate(level, random, logs, config.logDecorators());
    }

    private static void decorate(WorldGenLevel level, RandomSource random, Set<BlockPos> logs,
            List<TreeDecorator> decorators) {
        if (decorators.isEmpty()) {
            return;
        }
        // The other two sets start empty, so decorators see only the given logs. The blocks they
        // add go into the level through the same call that places the logs.
        TreeDecorator.Context context = new TreeDecorator.Context(level,
                (position, state) -> level.m_7731_(position, state, 3), random, logs, new HashSet<>(),
                new HashSet<>());
        for (TreeDecorator decorator : decorators) {
            decorator.m_214187_(context);
        }
    }

    /** Air, or a replaceable block (grass, plants, snow layers) holding no fluid. */
    private static boolean free(WorldGenLevel level, BlockPos position) {
        BlockState state = level.m_8055_(position);
        // && binds tighter than ||, so this reads as air, or else both no fluid and replaceable.
        return state.m_60795_() || state.m_60819_().m_76178_() && state.m_247087_();
    }

    private static boolean solidBelow(WorldGenLevel level, BlockPos position) {
        BlockPos below = position.m_7495_();
        // Support is judged by the upward face of the block below, so ground whose top face fails
        // this test counts as a gap.
        return level.m_8055_(below).m_60783_(level, below, Direction.UP);
    }
}
