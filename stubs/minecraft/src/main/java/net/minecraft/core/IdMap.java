// Stand-in for net.minecraft.core.IdMap (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core;

/** Values numbered 0..size-1. */
public interface IdMap<T> extends Iterable<T> {
    int DEFAULT = -1;

    int getId(T value);
    T byId(int id);
    int size();

    default T byIdOrThrow(int id) {
        T v = byId(id);
        if (v == null) throw new IllegalArgumentException("No value with id " + id);
        return v;
    }

    default int m_7447_(T value) { return getId(value); }
    default T m_7942_(int id) { return byId(id); }
    default T m_200957_(int id) { return byIdOrThrow(id); }
    default int m_13562_() { return size(); }
}
