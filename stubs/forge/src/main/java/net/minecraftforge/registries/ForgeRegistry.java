// Stand-in for net.minecraftforge.registries.ForgeRegistry (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.registries;

public class ForgeRegistry<T0> {
}
