/*
 * Tree decorator read from data through CODEC, with a probability in 0..1, a block provider and a
 * list of directions. m_214187_ shuffles the tree's logs with the context random. For each log it
 * then draws one direction and one float, and places a block from the provider where both the
 * probability and the target check pass.
 */
package de.quavero.dtc.biomes.worldgen.port211;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.dtc.biomes.DtcStumpRegistries;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecorator;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecoratorType;

/**
 * Puts blocks (mushrooms, moss and the like) beside the logs of a tree: for every log, in random
 * order, one of the listed directions is drawn, and with the given probability the block goes
 * there if that spot is air.
 */
public class AttachedToLogsDecorator extends TreeDecorator {
    /**
     * floatRange rejects a probability outside 0..1 when the data is decoded.
     */
    public static final MapCodec<AttachedToLogsDecorator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.floatRange(0.0F, 1.0F).fieldOf("probability").forGetter(decorator -> decorator.probability),
            BlockStateProvider.f_68747_.fieldOf("block_provider").forGetter(decorator -> decorator.blockProvider),
            Codec.list(Direction.f_194527_).fieldOf("directions").forGetter(decorator -> decorator.directions))
            .apply(instance, AttachedToLogsDecorator::new));

    private final float probability;
    private final BlockStateProvider blockProvider;
    private final List<Direction> directions;

    public AttachedToLogsDecorator(float probability, BlockStateProvider blockProvider, List<Direction> directions) {
        this.probability = probability;
        this.blockProvider = blockProvider;
        // List.copyOf keeps the directions fixed after construction and rejects null elements.
        this.directions = List.copyOf(directions);
    }

    @Override
    protected TreeDecoratorType<?> m_6663_() {
        return DtcStumpRegistries.ATTACHED_TO_LOGS.get();
    }

    @Override
    public void m_214187_(TreeDecorator.Context context) {
        // With an empty list there is no direction to draw, so the decorator does nothing.
        if (directions.isEmpty()) {
            return;
        }
        RandomSource random = context.m_226067_();
        List<BlockPos> logs = new ArrayList<>(context.m_226068_());
        // Fisher-Yates with the generation random, so the order is the same for the same seed.
        for (int i = logs.size() - 1; i > 0; i--) {
            // With three logs, i 2 draws j in 0..2 and then i 1 draws j in 0..1.
            int j = random.m_188503_(i + 1);
            BlockPos swap = logs.get(i);
            logs.set(i, logs.get(j));
            logs.set(j, swap);
        }
        for (BlockPos log : logs) {
            Direction direction = directions.get(random.m_188503_(directions.size()));
            BlockPos target = log.m_121945_(direction);
            // The float is drawn for every log before the target is checked, so each log always
            // uses two draws. Because of <=, a probability of 0 still passes on a draw of exactly
            // 0.0.
            if (random.m_188501_() <= probability && context.m_226059_(target)) {
                context.m_226061_(target, blockProvider.m_213972_(random, target));
            }
        }
    }
}
