// Stand-in for net.minecraft.core.WritableRegistry (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core;

import com.mojang.serialization.Lifecycle;
import net.minecraft.resources.ResourceKey;

/** A registry that takes new entries until frozen. */
public interface WritableRegistry<T> extends Registry<T> {
    Holder.Reference<T> registerMapping(int id, ResourceKey<T> key, T value, Lifecycle lifecycle);
    Holder.Reference<T> register(ResourceKey<T> key, T value, Lifecycle lifecycle);
    boolean isEmpty();
    HolderGetter<T> createRegistrationLookup();

    default Holder.Reference<T> m_203704_(int id, ResourceKey<T> key, T value, Lifecycle lifecycle) { return registerMapping(id, key, value, lifecycle); }
    default Holder.Reference<T> m_255290_(ResourceKey<T> key, T value, Lifecycle lifecycle) { return register(key, value, lifecycle); }
    default boolean m_142427_() { return isEmpty(); }
    default HolderGetter<T> m_255187_() { return createRegistrationLookup(); }
}
