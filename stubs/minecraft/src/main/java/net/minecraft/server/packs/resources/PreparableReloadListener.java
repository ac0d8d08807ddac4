// Stand-in for net.minecraft.server.packs.resources.PreparableReloadListener (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    public static class PreparationBarrier {
    }
}
