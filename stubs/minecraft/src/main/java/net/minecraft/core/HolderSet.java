// Stand-in for net.minecraft.core.HolderSet (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core;

public class HolderSet<T0> {
    public static class Direct {
    }
    public static class ListBacked {
    }
    public static class Named {
    }
}
