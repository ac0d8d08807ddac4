// Stand-in for net.minecraft.util.valueproviders.ClampedNormalFloat (outside code that cannot be had here): a normally distributed float kept within [min, max].
package net.minecraft.util.valueproviders;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

public class ClampedNormalFloat extends FloatProvider {
    public static final Codec<ClampedNormalFloat> f_146411_ = RecordCodecBuilder.<ClampedNormalFloat>create(i -> i.group(
                    Codec.FLOAT.fieldOf("mean").forGetter(c -> c.mean),
                    Codec.FLOAT.fieldOf("deviation").forGetter(c -> c.deviation),
                    Codec.FLOAT.fieldOf("min").forGetter(c -> c.min),
                    Codec.FLOAT.fieldOf("max").forGetter(c -> c.max))
            .apply(i, ClampedNormalFloat::new))
            .comapFlatMap(c -> c.max < c.min
                    ? DataResult.error(() -> "Max must be larger than min: [" + c.min + ", " + c.max + "]")
                    : DataResult.success(c), c -> c);

    private final float mean;
    private final float deviation;
    private final float min;
    private final float max;

    private ClampedNormalFloat(float mean, float deviation, float min, float max) {
        this.mean = mean;
        this.deviation = deviation;
        this.min = min;
        this.max = max;
    }

    public static ClampedNormalFloat m_146423_(float mean, float deviation, float min, float max) {
        return new ClampedNormalFloat(mean, deviation, min, max);
    }

    @Override
    public float m_214084_(RandomSource random) {
        return Mth.m_14036_(mean + (float) random.m_188583_() * deviation, min, max);
    }

    @Override
    public float m_142735_() {
        return min;
    }

    @Override
    public float m_142734_() {
        return max;
    }

    @Override
    public FloatProviderType<?> m_142587_() {
        return FloatProviderType.f_146522_;
    }

    @Override
    public String toString() {
        return "normal(" + mean + ", " + deviation + ") in [" + min + "-" + max + "]";
    }
}
