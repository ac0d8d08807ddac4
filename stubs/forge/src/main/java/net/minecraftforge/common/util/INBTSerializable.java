// Stand-in for net.minecraftforge.common.util.INBTSerializable (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.common.util;

public class INBTSerializable<T0> {
}
