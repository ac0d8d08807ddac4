// Stand-in for net.minecraft.resources.RegistryOps (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.resources;

public class RegistryOps<T0> {
    public static class RegistryInfo {
    }
}
