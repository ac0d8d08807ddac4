// Stand-in for net.minecraft.server.packs.repository.PackRepository (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.packs.repository;

public class PackRepository {
}
