// Stand-in for net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecoratorType (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.feature.treedecorators;

public class TreeDecoratorType<T0> {
}
