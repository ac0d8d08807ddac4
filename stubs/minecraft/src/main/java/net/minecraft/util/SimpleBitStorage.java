// Stand-in for net.minecraft.util.SimpleBitStorage (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.util;

public class SimpleBitStorage {
}
