// Stand-in for net.minecraft.world.level.LevelAccessor (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.ticks.LevelTickAccess;
import net.minecraft.world.ticks.TickPriority;

/** A level as block code sees it: ticks, chunk source, server, randomness. */
public interface LevelAccessor extends CommonLevelAccessor {
    LevelTickAccess<Block> m_183326_();
    LevelTickAccess<Fluid> m_183324_();
    LevelData m_6106_();
    ChunkSource m_7726_();
    RandomSource m_213780_();

    default LevelTickAccess<Block> getBlockTicks() { return m_183326_(); }
    default LevelTickAccess<Fluid> getFluidTicks() { return m_183324_(); }
    default LevelData getLevelData() { return m_6106_(); }
    default ChunkSource getChunkSource() { return m_7726_(); }
    default RandomSource getRandom() { return m_213780_(); }
    /** The server, or null on a client or in a detached region. */
    default MinecraftServer getServer() { return null; }
    /**
     * The interface default for getServer gives null for every implementation that does not
     * override it; in the game LevelAccessor declares getServer with no body, so each level must
     * supply its own answer.
     */
    default MinecraftServer m_7654_() { return getServer(); }
    default long dayTime() { return m_6106_().getDayTime(); }
    default long m_8044_() { return dayTime(); }
    /**
     * This is fixed at 0 here, so every tick scheduled in the same game tick gets sub-tick 0. In
     * the game each level supplies a counter that grows with each call, which orders ticks of
     * equal time and priority by when they were scheduled.
     */
    default long nextSubTickCount() { return 0L; }
    default long m_183596_() { return nextSubTickCount(); }

    default void scheduleTick(BlockPos pos, Block block, int delay, TickPriority priority) {
        getBlockTicks().schedule(new net.minecraft.world.ticks.ScheduledTick<>(block, pos, m_6106_().getGameTime() + delay, priority, nextSubTickCount()));
    }
    default void m_186464_(BlockPos pos, Block block, int delay, TickPriority priority) { scheduleTick(pos, block, delay, priority); }
    default void scheduleTick(BlockPos pos, Block block, int delay) { scheduleTick(pos, block, delay, TickPriority.NORMAL); }
    default void m_186460_(BlockPos pos, Block block, int delay) { scheduleTick(pos, block, delay); }
    default void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        getFluidTicks().schedule(new net.minecraft.world.ticks.ScheduledTick<>(fluid, pos, m_6106_().getGameTime() + delay, TickPriority.NORMAL, nextSubTickCount()));
    }
    default void m_186469_(BlockPos pos, Fluid fluid, int delay) { scheduleTick(pos, fluid, delay); }

    /** Tells neighbours a block changed (no neighbour updates run here). */
    default void blockUpdated(BlockPos pos, Block block) { }
    default void m_6289_(BlockPos pos, Block block) { blockUpdated(pos, block); }
    /** Plays a sound at a block for everyone near but the player (sounds are recorded, not played, here). */
    default void playSound(net.minecraft.world.entity.player.Player except, BlockPos pos, net.minecraft.sounds.SoundEvent sound,
            net.minecraft.sounds.SoundSource source, float volume, float pitch) { }
    default void m_5594_(net.minecraft.world.entity.player.Player except, BlockPos pos, net.minecraft.sounds.SoundEvent sound,
            net.minecraft.sounds.SoundSource source, float volume, float pitch) { playSound(except, pos, sound, source, volume, pitch); }
    /** Shows a particle (particles are recorded, not drawn, here). */
    default void addParticle(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) { }
    default void m_7106_(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        addParticle(particle, x, y, z, dx, dy, dz);
    }
    /** Tells game event listeners (none here) that something happened. */
    default void gameEvent(net.minecraft.world.entity.Entity source, net.minecraft.world.level.gameevent.GameEvent event, BlockPos pos) { }
    default void m_142346_(net.minecraft.world.entity.Entity source, net.minecraft.world.level.gameevent.GameEvent event, BlockPos pos) {
        gameEvent(source, event, pos);
    }
    /** Level events (sounds and particles): nothing to play here. */
    default void levelEvent(net.minecraft.world.entity.player.Player player, int type, BlockPos pos, int data) { }
    default void m_5898_(net.minecraft.world.entity.player.Player player, int type, BlockPos pos, int data) { levelEvent(player, type, pos, data); }
    default void levelEvent(int type, BlockPos pos, int data) { levelEvent(null, type, pos, data); }
    default void m_46796_(int type, BlockPos pos, int data) { levelEvent(type, pos, data); }
}
