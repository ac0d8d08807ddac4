// Stand-in for net.minecraft.util.valueproviders.FloatProviderType (outside code that cannot be had here): a kind of float provider and its codec.
package net.minecraft.util.valueproviders;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/** The kinds are registered in the built-in float provider type registry when this type is first used. */
@FunctionalInterface
public interface FloatProviderType<P extends FloatProvider> {
    FloatProviderType<ConstantFloat> f_146520_ = m_146527_("constant", ConstantFloat.f_146452_);
    FloatProviderType<UniformFloat> f_146521_ = m_146527_("uniform", UniformFloat.f_146590_);
    FloatProviderType<ClampedNormalFloat> f_146522_ = m_146527_("clamped_normal", ClampedNormalFloat.f_146411_);
    FloatProviderType<TrapezoidFloat> f_146523_ = m_146527_("trapezoid", TrapezoidFloat.f_146561_);

    Codec<P> m_146529_();

    /** register: a kind with the given codec, under minecraft:name. */
    private static <P extends FloatProvider> FloatProviderType<P> m_146527_(String name, Codec<P> codec) {
        FloatProviderType<P> type = () -> codec;
        return Registry.register(BuiltInRegistries.f_256926_, "minecraft:" + name, type);
    }
}
