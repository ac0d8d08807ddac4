// Stand-in for net.minecraft.core.particles.BlockParticleOption (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core.particles;

import net.minecraft.world.level.block.state.BlockState;

/** A particle showing a block state (breaking, falling dust). */
public class BlockParticleOption implements ParticleOptions {
    private final ParticleType<BlockParticleOption> type;
    private final BlockState state;

    public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) {
        this.type = type;
        this.state = state;
    }

    @Override public ParticleType<BlockParticleOption> getType() { return type; }
    public BlockState getState() { return state; }
    public BlockState m_123642_() { return state; }
    @Override public String writeToString() { return getType() + " " + state; }
}
