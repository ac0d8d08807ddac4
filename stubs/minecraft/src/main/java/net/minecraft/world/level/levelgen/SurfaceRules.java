// Stand-in for net.minecraft.world.level.levelgen.SurfaceRules (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Rules that pick the surface blocks of a column: conditions on depth below the surface, water
 * level, biome and noise, combined with ifTrue and sequence, ending in block states.
 */
public class SurfaceRules {
    /** ON_FLOOR: the first solid block below open air. */
    public static final ConditionSource f_189375_ = new DepthCondition("on_floor", 0, false);
    /** UNDER_FLOOR: within the surface depth below the floor. */
    public static final ConditionSource f_189376_ = new DepthCondition("under_floor", 0, true);
    /** DEEP_UNDER_FLOOR: within six blocks plus the surface depth below the floor. */
    public static final ConditionSource f_202169_ = new DepthCondition("deep_under_floor", 6, true);

    public SurfaceRules() {
    }

    /** Builds the rule for one chunk's context. */
    public interface RuleSource extends Function<Context, SurfaceRule> {
        /** codec. */
        KeyDispatchDataCodec<? extends RuleSource> m_213795_();
    }

    /** The rule for one chunk: a state for the position, or null to leave it to the next rule. */
    public interface SurfaceRule {
        /** tryApply. */
        BlockState m_183550_(int x, int y, int z);

        default BlockState tryApply(int x, int y, int z) {
            return m_183550_(x, y, z);
        }
    }

    /** Builds a condition for one chunk's context. */
    public interface ConditionSource extends Function<Context, Condition> {
        /** codec. */
        default KeyDispatchDataCodec<? extends ConditionSource> m_213793_() {
            // Every codec in this stub, here and in the rule records, is a unit codec that writes
            // no fields and decodes to this same object, unlike Minecraft's, which encode their
            // states, conditions and rules.
            return KeyDispatchDataCodec.m_216238_(MapCodec.unit(this));
        }
    }

    /** A condition evaluated at the context's current position. */
    public interface Condition {
        /** test. */
        boolean m_183424_();
    }

    /**
     * Where the rules are being applied: the chunk, its position, the depth below the surface
     * and the water level above it, the biome there and the noise the rules can ask for.
     */
    public static final class Context {
        final ChunkAccess chunk;
        final RandomState randomState;
        final Function<BlockPos, Holder<Biome>> biomeGetter;
        final WorldGenerationContext generationContext;
        int blockX;
        int blockY;
        int blockZ;
        int stoneDepthAbove;
        int stoneDepthBelow;
        int waterHeight;
        int surfaceDepth;
        int minSurfaceLevel;
        boolean steep;

        public Context(ChunkAccess chunk, RandomState randomState, Function<BlockPos, Holder<Biome>> biomeGetter,
                WorldGenerationContext generationContext) {
            this.chunk = chunk;
            this.randomState = randomState;
            this.biomeGetter = biomeGetter;
            this.generationContext = generationContext;
        }

        /** Moves to a column: the depth of its surface layer and the lowest surface around it. */
        public void updateXZ(int x, int z, int surfaceDepth, int minSurfaceLevel, boolean steep) {
            // Surface depth, lowest surface and steepness come from the caller here; Minecraft's
            // updateXZ takes only x and z and works these out itself from the surface noise and
            // heightmaps.
            this.blockX = x;
            this.blockZ = z;
            this.surfaceDepth = surfaceDepth;
            this.minSurfaceLevel = minSurfaceLevel;
            this.steep = steep;
        }

        /** Moves to a height: solid blocks above and below it and the water level (MIN_VALUE when dry). */
        public void updateY(int stoneDepthAbove, int stoneDepthBelow, int waterHeight, int y) {
            this.stoneDepthAbove = stoneDepthAbove;
            this.stoneDepthBelow = stoneDepthBelow;
            this.waterHeight = waterHeight;
            this.blockY = y;
        }

        public ChunkAccess chunk() {
            return chunk;
        }

        public int blockX() {
            return blockX;
        }

        public int blockY() {
            return blockY;
        }

        public int blockZ() {
            return blockZ;
        }

        Holder<Biome> biome() {
            return biomeGetter.apply(new BlockPos(blockX, blockY, blockZ));
        }
    }

    private record DepthCondition(String name, int extraDepth, boolean addSurfaceDepth) implements ConditionSource {
        @Override
        public Condition apply(Context context) {
            // Adds a fixed extraDepth, so deep_under_floor always reaches six blocks further;
            // Minecraft adds a secondary-noise depth between 0 and that range, and also has
            // ceiling checks on the depth below.
            return () -> context.stoneDepthAbove <= 1 + extraDepth + (addSurfaceDepth ? context.surfaceDepth : 0);
        }
    }

    private record TestCondition(Predicate<Context> test) implements ConditionSource {
        @Override
        public Condition apply(Context context) {
            return () -> test.test(context);
        }
    }

    private record StateRule(BlockState state) implements RuleSource {
        @Override
        public KeyDispatchDataCodec<? extends RuleSource> m_213795_() {
            return KeyDispatchDataCodec.m_216238_(MapCodec.unit(this));
        }

        @Override
        public SurfaceRule apply(Context context) {
            return (x, y, z) -> state;
        }
    }

    private record TestRule(ConditionSource condition, RuleSource then) implements RuleSource {
        @Override
        public KeyDispatchDataCodec<? extends RuleSource> m_213795_() {
            return KeyDispatchDataCodec.m_216238_(MapCodec.unit(this));
        }

        @Override
        public SurfaceRule apply(Context context) {
            Condition test = condition.apply(context);
            SurfaceRule rule = then.apply(context);
            return (x, y, z) -> test.m_183424_() ? rule.m_183550_(x, y, z) : null;
        }
    }

    private record SequenceRuleSource(List<RuleSource> sequence) implements RuleSource {
        @Override
        public KeyDispatchDataCodec<? extends RuleSource> m_213795_() {
            return KeyDispatchDataCodec.m_216238_(MapCodec.unit(this));
        }

        @Override
        public SurfaceRule apply(Context context) {
            List<SurfaceRule> rules = new ArrayList<>(sequence.size());
            for (RuleSource source : sequence) {
                rules.add(source.apply(context));
            }
            return new SequenceRule(List.copyOf(rules));
        }
    }

    /** The first rule of the list that gives a state wins. */
    public record SequenceRule(List<SurfaceRule> rules) implements SurfaceRule {
        @Override
        public BlockState m_183550_(int x, int y, int z) {
            return tryApply(x, y, z);
        }

        @Override
        public BlockState tryApply(int x, int y, int z) {
            for (SurfaceRule rule : rules) {
                BlockState state = rule.m_183550_(x, y, z);
                if (state != null) {
                    return state;
                }
            }
            return null;
        }
    }

    /** ifTrue. */
    public static RuleSource m_189394_(ConditionSource condition, RuleSource then) {
        return new TestRule(condition, then);
    }

    /** sequence. */
    public static RuleSource m_198272_(RuleSource... rules) {
        if (rules.length == 0) {
            throw new IllegalArgumentException("Need at least 1 rule for a sequence");
        }
        return new SequenceRuleSource(List.of(rules));
    }

    /** state. */
    public static RuleSource m_189390_(BlockState state) {
        return new StateRule(state);
    }

    /** steep: the column is on a steep slope. */
    public static ConditionSource m_189381_() {
        return new TestCondition(context -> context.steep);
    }

    /** abovePreliminarySurface: at or above the lowest surface level around the column. */
    public static ConditionSource m_189425_() {
        return new TestCondition(context -> context.blockY >= context.minSurfaceLevel);
    }

    /**
     * waterBlockCheck(offset, surfaceDepthMultiplier): dry, or the position (raised by the offset
     * and the scaled surface depth) reaches the water level.
     */
    public static ConditionSource m_189382_(int offset, int surfaceDepthMultiplier) {
        // The offset and scaled surface depth are added to y here but to the water height in
        // Minecraft, so waterBlockCheck(-1, 0) needs y of at least water plus 1 here, and water
        // minus 1 there.
        return new TestCondition(context -> context.waterHeight == Integer.MIN_VALUE
                || context.blockY + offset + context.surfaceDepth * surfaceDepthMultiplier >= context.waterHeight);
    }

    /** isBiome. */
    @SafeVarargs
    public static ConditionSource m_189416_(ResourceKey<Biome>... biomes) {
        Set<ResourceKey<Biome>> keys = Set.of(biomes);
        return new TestCondition(context -> {
            Holder<Biome> biome = context.biome();
            return biome != null && biome.m_203543_().map(keys::contains).orElse(false);
        });
    }

    /** noiseCondition: the named noise at the column lies within [min, max]. */
    public static ConditionSource m_189412_(ResourceKey<NormalNoise.NoiseParameters> noise, double min, double max) {
        return new TestCondition(context -> {
            double value = context.randomState.m_224560_(noise).m_75380_(context.blockX, 0.0, context.blockZ);
            return value >= min && value <= max;
        });
    }
}
