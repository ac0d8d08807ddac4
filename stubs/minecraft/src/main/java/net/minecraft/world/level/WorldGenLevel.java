// Stand-in for net.minecraft.world.level.WorldGenLevel (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level;

import java.util.function.Supplier;
import net.minecraft.core.BlockPos;

/** The level a generation step writes into (a region of chunks). */
public interface WorldGenLevel extends ServerLevelAccessor {
    long m_7328_();

    default long getSeed() { return m_7328_(); }
    /** Whether a write at pos stays inside what this level may change. */
    default boolean ensureCanWrite(BlockPos pos) { return true; }
    default boolean m_180807_(BlockPos pos) { return ensureCanWrite(pos); }
    /** Names the step that is writing (for error messages). */
    default void setCurrentlyGenerating(Supplier<String> step) { }
    default void m_143498_(Supplier<String> step) { setCurrentlyGenerating(step); }
}
