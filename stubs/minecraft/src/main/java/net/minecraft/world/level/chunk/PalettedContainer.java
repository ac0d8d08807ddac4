// Stand-in for net.minecraft.world.level.chunk.PalettedContainer (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.chunk;

public class PalettedContainer<T0> {
}
