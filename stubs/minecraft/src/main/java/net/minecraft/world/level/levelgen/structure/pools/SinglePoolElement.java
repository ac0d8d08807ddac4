// Stand-in for net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.structure.pools;

public class SinglePoolElement {
}
