// Stand-in for net.minecraftforge.common.world.ModifiableStructureInfo (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.common.world;

public class ModifiableStructureInfo {
    public static class StructureInfo {
    }
}
