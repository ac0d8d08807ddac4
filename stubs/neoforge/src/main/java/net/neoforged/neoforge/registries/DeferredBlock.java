// Stand-in for net.neoforged.neoforge.registries.DeferredBlock (outside code that cannot be had here); members as the pack calls them.
package net.neoforged.neoforge.registries;

public class DeferredBlock<T0> {
}
