// Stand-in for net.minecraft.world.level.levelgen.PositionalRandomFactory (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/** Makes a random source for a position or a name from one base seed. */
public class PositionalRandomFactory {
    private final long seed;

    public PositionalRandomFactory(long seed) {
        this.seed = seed;
    }

    /** fromHashOf(name). */
    public RandomSource m_224537_(String name) {
        return new LegacyRandomSource((long) name.hashCode() ^ seed);
    }

    /** fromHashOf(location). */
    public RandomSource m_224542_(ResourceLocation location) {
        return m_224537_(location.toString());
    }
}
