// Stand-in for net.minecraft.util.valueproviders.FloatProvider (outside code that cannot be had here): a float drawn from a distribution.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public abstract class FloatProvider {
    public abstract float m_214084_(RandomSource random);

    public abstract float m_142735_();

    public abstract float m_142734_();

    public abstract FloatProviderType<?> m_142587_();
}
