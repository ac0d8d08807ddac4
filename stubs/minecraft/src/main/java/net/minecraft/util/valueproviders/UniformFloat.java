// Stand-in for net.minecraft.util.valueproviders.UniformFloat (outside code that cannot be had here): a float evenly spread over [min, max).
package net.minecraft.util.valueproviders;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.util.RandomSource;

public class UniformFloat extends FloatProvider {
    public static final Codec<UniformFloat> f_146590_ = RecordCodecBuilder.<UniformFloat>create(i -> i.group(
                    Codec.FLOAT.fieldOf("min_inclusive").forGetter(u -> u.minInclusive),
                    Codec.FLOAT.fieldOf("max_exclusive").forGetter(u -> u.maxExclusive))
            .apply(i, UniformFloat::new))
            .comapFlatMap(u -> u.maxExclusive <= u.minInclusive
                    ? DataResult.error(() -> "Max must be larger than min, min_inclusive: " + u.minInclusive + ", max_exclusive: " + u.maxExclusive)
                    : DataResult.success(u), u -> u);

    private final float minInclusive;
    private final float maxExclusive;

    private UniformFloat(float minInclusive, float maxExclusive) {
        this.minInclusive = minInclusive;
        this.maxExclusive = maxExclusive;
    }

    public static UniformFloat m_146605_(float minInclusive, float maxExclusive) {
        if (maxExclusive <= minInclusive) throw new IllegalArgumentException("Max must exceed min");
        return new UniformFloat(minInclusive, maxExclusive);
    }

    @Override
    public float m_214084_(RandomSource random) {
        return random.m_188501_() * (maxExclusive - minInclusive) + minInclusive;
    }

    @Override
    public float m_142735_() {
        return minInclusive;
    }

    @Override
    public float m_142734_() {
        return maxExclusive;
    }

    @Override
    public FloatProviderType<?> m_142587_() {
        return FloatProviderType.f_146521_;
    }

    @Override
    public String toString() {
        return "[" + minInclusive + "-" + maxExclusive + "]";
    }
}
