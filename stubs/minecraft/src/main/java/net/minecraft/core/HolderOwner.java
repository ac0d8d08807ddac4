// Stand-in for net.minecraft.core.HolderOwner (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core;

/** Who a holder belongs to (a registry or a lookup); holders only serialize in their owner. */
public interface HolderOwner<T> {
    default boolean canSerializeIn(HolderOwner<T> other) { return other == this; }

    default boolean m_254921_(HolderOwner<T> other) { return canSerializeIn(other); }
}
