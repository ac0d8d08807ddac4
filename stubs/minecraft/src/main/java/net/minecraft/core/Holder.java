// Stand-in for net.minecraft.core.Holder (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core;

public class Holder<T0> {
    public static class Direct {
    }
    public static class Reference {
    }
}
