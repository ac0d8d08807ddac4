// Stand-in for net.minecraft.util.valueproviders.FloatProviderType (outside code that cannot be had here): a kind of float provider and its codec.
package net.minecraft.util.valueproviders;

import com.mojang.serialization.Codec;

@FunctionalInterface
public interface FloatProviderType<P extends FloatProvider> {
    FloatProviderType<ConstantFloat> f_146520_ = () -> ConstantFloat.f_146452_;
    FloatProviderType<UniformFloat> f_146521_ = () -> UniformFloat.f_146590_;
    FloatProviderType<ClampedNormalFloat> f_146522_ = () -> ClampedNormalFloat.f_146411_;
    FloatProviderType<TrapezoidFloat> f_146523_ = () -> TrapezoidFloat.f_146561_;

    Codec<P> m_146529_();
}
