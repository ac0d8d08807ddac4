// Stand-in for net.minecraft.server.packs.VanillaPackResources (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.packs;

public class VanillaPackResources {
}
