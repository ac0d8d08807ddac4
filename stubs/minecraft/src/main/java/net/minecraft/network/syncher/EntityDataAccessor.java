// Stand-in for net.minecraft.network.syncher.EntityDataAccessor (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.network.syncher;

public class EntityDataAccessor<T0> {
}
