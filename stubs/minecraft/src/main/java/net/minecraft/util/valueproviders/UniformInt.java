// Stand-in for net.minecraft.util.valueproviders.UniformInt (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.util.valueproviders;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/** Any int from min to max, both included, each as likely. */
public class UniformInt extends IntProvider {
    /** CODEC: min_inclusive and max_inclusive, the first not above the second. */
    public static final Codec<UniformInt> f_146614_ = RecordCodecBuilder.<UniformInt>create(instance -> instance.group(
                    Codec.INT.fieldOf("min_inclusive").forGetter(u -> u.minInclusive),
                    Codec.INT.fieldOf("max_inclusive").forGetter(u -> u.maxInclusive))
            .apply(instance, UniformInt::new))
            .comapFlatMap(u -> u.maxInclusive < u.minInclusive
                    ? DataResult.error(() -> "Max must be at least min, min_inclusive: " + u.minInclusive
                            + ", max_inclusive: " + u.maxInclusive)
                    : DataResult.success(u), u -> u);
    private static final ResourceLocation TYPE = ResourceLocation.parse("minecraft:uniform");

    private final int minInclusive;
    private final int maxInclusive;

    private UniformInt(int minInclusive, int maxInclusive) {
        this.minInclusive = minInclusive;
        this.maxInclusive = maxInclusive;
    }

    @Override
    public int m_214085_(RandomSource random) {
        return minInclusive + random.m_188503_(maxInclusive - minInclusive + 1);
    }

    @Override
    ResourceLocation typeId() {
        return TYPE;
    }

    @Override
    public String toString() {
        return "[" + minInclusive + "-" + maxInclusive + "]";
    }
}
