// Stand-in for net.minecraft.world.phys.HitResult (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.phys;

public class HitResult {
    public static class Type {
    }
}
