// Stand-in for net.minecraft.core.particles.DustParticleOptions (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core.particles;

import org.joml.Vector3f;

/** Coloured dust (redstone-like) of a size. */
public class DustParticleOptions implements ParticleOptions {
    public static final Vector3f REDSTONE_PARTICLE_COLOR = new Vector3f(1.0F, 0.0F, 0.0F);
    public static final DustParticleOptions REDSTONE = new DustParticleOptions(REDSTONE_PARTICLE_COLOR, 1.0F);

    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = color;
        this.scale = Math.max(0.01F, Math.min(4.0F, scale));
    }

    @Override public ParticleType<DustParticleOptions> getType() { return ParticleTypes.DUST; }
    public Vector3f getColor() { return color; }
    public Vector3f m_252837_() { return color; }
    public float getScale() { return scale; }
    public float m_175813_() { return scale; }
    /**
     * Writes the full float text, where Minecraft's dust options round each number to two
     * decimals.
     */
    @Override public String writeToString() { return getType() + " " + color.x() + " " + color.y() + " " + color.z() + " " + scale; }
}
