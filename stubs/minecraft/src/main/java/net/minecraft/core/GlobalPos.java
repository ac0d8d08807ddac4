// Stand-in for net.minecraft.core.GlobalPos (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** A block position in a dimension. */
public record GlobalPos(ResourceKey<Level> dimension, BlockPos pos) {
    public static GlobalPos of(ResourceKey<Level> dimension, BlockPos pos) { return new GlobalPos(dimension, pos); }
    public static GlobalPos m_122643_(ResourceKey<Level> dimension, BlockPos pos) { return of(dimension, pos); }

    public ResourceKey<Level> m_122640_() { return dimension; }
    public BlockPos m_122646_() { return pos; }

    @Override
    public String toString() { return dimension + " " + pos; }
}
