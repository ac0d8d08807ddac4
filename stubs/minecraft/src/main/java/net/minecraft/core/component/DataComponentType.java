// Stand-in for net.minecraft.core.component.DataComponentType (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core.component;

/** A kind of data an item stack can carry (newer item API). */
public interface DataComponentType<T> {
    /** A plain named component type. */
    static <T> DataComponentType<T> named(String name) {
        // Carries only a name, while Minecraft's component types also hold codecs.
        return new DataComponentType<T>() {
            @Override
            public String toString() { return name; }
        };
    }
}
