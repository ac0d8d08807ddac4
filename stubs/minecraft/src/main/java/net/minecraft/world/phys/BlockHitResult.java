// Stand-in for net.minecraft.world.phys.BlockHitResult (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.phys;

public class BlockHitResult {
}
