// Stand-in for net.minecraft.world.level.chunk.status.WorldGenContext (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.chunk.status;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** What the generation steps of one level share: the level, its generator, templates and light. */
public record WorldGenContext(ServerLevel level, ChunkGenerator generator,
        StructureTemplateManager structureManager, ThreadedLevelLightEngine lightEngine) {
}
