// Stand-in for net.minecraft.core.HolderLookup (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core;

public class HolderLookup<T0> {
    public static class Provider {
    }
    public static class RegistryLookup {
    }
}
