// Stand-in for net.minecraft.world.level.levelgen.heightproviders.TrapezoidHeight (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.heightproviders;

public class TrapezoidHeight {
}
