// Stand-in for net.minecraftforge.registries.RegistryManager (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.registries;

public class RegistryManager {
}
