/*
 * Defines the callback an external POI integration supplies to report confirmed structure starts
 * for a planning pass, together with the immutable context it receives. PlanningContext refuses
 * null services and any context whose seeds disagree, so an adapter sees a single consistent world
 * seed.
 */
package de.quavero.settlements.runtime.worldgen.v3.poi;

import de.quavero.settlements.runtime.worldgen.v3.plan.WorldBlueprintV3;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** Integration point for an external POI planner. */
@FunctionalInterface
public interface ExternalPoiPlanningAdapter {

    /**
     * Receives a context whose constructor checks have already passed and returns the structure
     * starts the integration confirms for it.
     */
    List<ExternalPoiConnectionPlanner.ConfirmedStructureStart> collect(PlanningContext context);

    record PlanningContext(
            long worldSeed,
            ResourceKey<Level> dimension,
            RegistryAccess registryAccess,
            ChunkGeneratorStructureState structureState,
            ChunkGenerator chunkGenerator,
            RandomState randomState,
            StructureTemplateManager structureTemplateManager,
            LevelHeightAccessor heightAccessor,
            WorldBlueprintV3 blueprint) {

        public PlanningContext {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(registryAccess, "registry access");
            Objects.requireNonNull(structureState, "structure state");
            Objects.requireNonNull(chunkGenerator, "chunk generator");
            Objects.requireNonNull(randomState, "random state");
            Objects.requireNonNull(structureTemplateManager, "structure template manager");
            Objects.requireNonNull(heightAccessor, "height accessor");
            Objects.requireNonNull(blueprint, "V3 blueprint");
            // worldSeed must equal both the blueprint's seed and structureState.m_254887_(). With
            // 42 passed and a blueprint built for seed 7, construction throws
            // IllegalArgumentException.
            if (blueprint.worldSeed() != worldSeed || structureState.m_254887_() != worldSeed) {
                throw new IllegalArgumentException("adapter context seed mismatch");
            }
        }
    }
}
