// Stand-in for net.minecraft.world.entity.projectile.ProjectileUtil (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.entity.projectile;

public class ProjectileUtil {
}
