// Stand-in for net.minecraft.server.packs.repository.Pack (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.packs.repository;

public class Pack {
    public static class Info {
    }
    public static class Position {
    }
}
