// Stand-in for net.minecraft.util.thread.TaskScheduler (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.util.thread;

public class TaskScheduler<T0> {
}
