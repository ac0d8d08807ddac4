// Stand-in for net.minecraft.world.level.levelgen.structure.StructureCheckResult (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.structure;

/** Whether a chunk holds a start of a structure, or the chunk must be loaded to tell. */
public enum StructureCheckResult {
    START_PRESENT,
    START_NOT_PRESENT,
    CHUNK_LOAD_NEEDED
}
