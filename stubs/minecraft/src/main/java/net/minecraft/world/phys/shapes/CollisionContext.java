// Stand-in for net.minecraft.world.phys.shapes.CollisionContext (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.phys.shapes;

public class CollisionContext {
}
