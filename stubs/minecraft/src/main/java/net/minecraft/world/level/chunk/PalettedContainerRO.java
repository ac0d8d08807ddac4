// Stand-in for net.minecraft.world.level.chunk.PalettedContainerRO (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.chunk;

import java.util.function.Consumer;
import java.util.function.Predicate;

/** Read-only view of a cube of values (16^3 block states or 4^3 biomes). */
public interface PalettedContainerRO<T> {
    T m_63087_(int x, int y, int z);

    default T get(int x, int y, int z) {
        return m_63087_(x, y, z);
    }

    void m_196879_(Consumer<T> action);

    boolean m_63109_(Predicate<T> predicate);

    PalettedContainer<T> m_238334_();

    default PalettedContainer<T> recreate() {
        return m_238334_();
    }
}
