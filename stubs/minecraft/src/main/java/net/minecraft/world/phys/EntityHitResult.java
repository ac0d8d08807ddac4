// Stand-in for net.minecraft.world.phys.EntityHitResult (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.phys;

public class EntityHitResult {
}
