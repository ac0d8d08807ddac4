// Stand-in for net.minecraft.util.valueproviders.TrapezoidFloat (outside code that cannot be had here): a float with a trapezoid distribution over [min, max].
package net.minecraft.util.valueproviders;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.util.RandomSource;

public class TrapezoidFloat extends FloatProvider {
    public static final Codec<TrapezoidFloat> f_146561_ = RecordCodecBuilder.<TrapezoidFloat>create(i -> i.group(
                    Codec.FLOAT.fieldOf("min").forGetter(t -> t.min),
                    Codec.FLOAT.fieldOf("max").forGetter(t -> t.max),
                    Codec.FLOAT.fieldOf("plateau").forGetter(t -> t.plateau))
            .apply(i, TrapezoidFloat::new))
            .comapFlatMap(t -> {
                if (t.max < t.min) return DataResult.error(() -> "Max must be larger than min: [" + t.min + ", " + t.max + "]");
                if (t.plateau > t.max - t.min) return DataResult.error(() -> "Plateau can at most be the full span: [" + t.min + ", " + t.max + "]");
                return DataResult.success(t);
            }, t -> t);

    private final float min;
    private final float max;
    private final float plateau;

    private TrapezoidFloat(float min, float max, float plateau) {
        this.min = min;
        this.max = max;
        this.plateau = plateau;
    }

    public static TrapezoidFloat m_146571_(float min, float max, float plateau) {
        return new TrapezoidFloat(min, max, plateau);
    }

    /** The sum of two uniform draws: flat in the middle plateau, sloping to min and max. */
    @Override
    public float m_214084_(RandomSource random) {
        float range = max - min;
        float slope = (range - plateau) / 2.0F;
        float top = range - slope;
        return min + random.m_188501_() * top + random.m_188501_() * slope;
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
        return FloatProviderType.f_146523_;
    }

    @Override
    public String toString() {
        return "trapezoid(" + plateau + ") in [" + min + "-" + max + "]";
    }
}
