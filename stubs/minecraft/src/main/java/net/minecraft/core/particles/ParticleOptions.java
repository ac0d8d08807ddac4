// Stand-in for net.minecraft.core.particles.ParticleOptions (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core.particles;

/** A particle to show: its type and settings. */
public interface ParticleOptions {
    ParticleType<?> getType();

    default ParticleType<?> m_6012_() { return getType(); }
    /** As the particle command writes it. */
    default String writeToString() { return String.valueOf(getType()); }
    default String m_5942_() { return writeToString(); }
}
