// Stand-in for net.minecraft.util.thread.BlockableEventLoop (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.util.thread;

public class BlockableEventLoop<T0> {
}
