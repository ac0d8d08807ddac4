/*
 * One template placement produced by the structure builder: the template's world origin (its
 * transformed minimum corner), its transformed world box, its rotation and mirror, and a seed
 * unique to that part.
 */
package de.quavero.settlements.runtime.worldgen;

import de.quavero.settlements.runtime.api.BlockBox;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

/** One concrete template placement, including its placement seed. */
public record StructurePlacement(
        Kind kind,
        String logicalAssetId,
        ResourceLocation templateId,
        BlockPos origin,
        BlockBox worldBounds,
        Rotation rotation,
        Mirror mirror,
        long placementSeed) {

    /**
     * Tells whether the placement came from a road or a building.
     */
    public enum Kind { ROAD, BUILDING }
}
