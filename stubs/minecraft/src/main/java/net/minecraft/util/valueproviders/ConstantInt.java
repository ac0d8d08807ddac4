// Stand-in for net.minecraft.util.valueproviders.ConstantInt (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.util.valueproviders;

import com.mojang.serialization.Codec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/** Always the same int. */
public class ConstantInt extends IntProvider {
    /** ZERO. */
    public static final ConstantInt f_146480_ = new ConstantInt(0);
    /** CODEC: the number itself. */
    public static final Codec<ConstantInt> f_146476_ = Codec.INT.xmap(ConstantInt::m_146483_, ConstantInt::m_146480_);
    private static final ResourceLocation TYPE = ResourceLocation.parse("minecraft:constant");

    private final int value;

    private ConstantInt(int value) {
        this.value = value;
    }

    /** of. */
    public static ConstantInt m_146483_(int value) {
        return value == 0 ? f_146480_ : new ConstantInt(value);
    }

    /** getValue. */
    public int m_146480_() {
        return value;
    }

    @Override
    public int m_214085_(RandomSource random) {
        return value;
    }

    @Override
    ResourceLocation typeId() {
        return TYPE;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
