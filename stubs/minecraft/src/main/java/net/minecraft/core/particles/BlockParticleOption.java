// Stand-in for net.minecraft.core.particles.BlockParticleOption (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core.particles;

public class BlockParticleOption {
}
