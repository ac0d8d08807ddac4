// Stand-in for net.minecraft.core.registries.BuiltInRegistries (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core.registries;

public class BuiltInRegistries {
}
