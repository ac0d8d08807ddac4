// Stand-in for net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplate {
    public static class Palette {
    }
    public static class StructureBlockInfo {
    }
    public static class StructureEntityInfo {
    }
}
