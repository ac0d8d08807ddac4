// Stand-in for net.neoforged.neoforge.registries.DeferredRegister (outside code that cannot be had here); members as the pack calls them.
package net.neoforged.neoforge.registries;

public class DeferredRegister<T0> {
    public static class Blocks {
    }
    public static class Items {
    }
}
