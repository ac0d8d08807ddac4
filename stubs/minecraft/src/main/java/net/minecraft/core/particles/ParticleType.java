// Stand-in for net.minecraft.core.particles.ParticleType (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;

/** A kind of particle. */
public class ParticleType<T extends ParticleOptions> {
    private final boolean overrideLimiter;

    protected ParticleType(boolean overrideLimiter) {
        this.overrideLimiter = overrideLimiter;
    }

    public boolean getOverrideLimiter() { return overrideLimiter; }
    public boolean m_123742_() { return overrideLimiter; }

    @Override
    public String toString() {
        // Prints the registry id, while Minecraft's ParticleType keeps Object's toString.
        var id = BuiltInRegistries.PARTICLE_TYPE.getKey(this);
        return id == null ? "ParticleType" : id.toString();
    }
}
