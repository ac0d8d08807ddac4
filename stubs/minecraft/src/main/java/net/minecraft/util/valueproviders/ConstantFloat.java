// Stand-in for net.minecraft.util.valueproviders.ConstantFloat (outside code that cannot be had here): always the same float.
package net.minecraft.util.valueproviders;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.util.RandomSource;

public class ConstantFloat extends FloatProvider {
    public static final ConstantFloat f_146451_ = new ConstantFloat(0.0F);
    /** A plain number or {"value": number}; written as a plain number. */
    public static final Codec<ConstantFloat> f_146452_ = Codec.either(Codec.FLOAT,
                    RecordCodecBuilder.<ConstantFloat>create(i -> i.group(Codec.FLOAT.fieldOf("value").forGetter(c -> c.value)).apply(i, ConstantFloat::new)))
            .xmap(either -> either.map(ConstantFloat::m_146458_, c -> c), c -> Either.left(c.value));

    private final float value;

    private ConstantFloat(float value) {
        this.value = value;
    }

    public static ConstantFloat m_146458_(float value) {
        return value == 0.0F ? f_146451_ : new ConstantFloat(value);
    }

    public float m_146456_() {
        return value;
    }

    @Override
    public float m_214084_(RandomSource random) {
        return value;
    }

    @Override
    public float m_142735_() {
        return value;
    }

    @Override
    public float m_142734_() {
        return value + 1.0F;
    }

    @Override
    public FloatProviderType<?> m_142587_() {
        return FloatProviderType.f_146520_;
    }

    @Override
    public String toString() {
        return Float.toString(value);
    }
}
