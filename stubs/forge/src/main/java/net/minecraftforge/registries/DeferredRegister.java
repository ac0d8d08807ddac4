// Stand-in for net.minecraftforge.registries.DeferredRegister (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.registries;

public class DeferredRegister<T0> {
}
