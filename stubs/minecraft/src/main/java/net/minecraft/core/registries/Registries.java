// Stand-in for net.minecraft.core.registries.Registries (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core.registries;

public class Registries {
}
