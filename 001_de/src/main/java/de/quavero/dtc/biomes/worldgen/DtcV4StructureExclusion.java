/*
 * Two checks on generated structures against a city plan: whether a different start has already
 * been installed, and whether any piece box reaches a reserved area.
 */
package de.quavero.dtc.biomes.worldgen;

import java.util.Collection;
import java.util.Objects;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;

final class DtcV4StructureExclusion {
    private DtcV4StructureExclusion() {
    }

    /** True when a non-null start is installed that is not the candidate itself. */
    static boolean wasInstalledDuringGeneration(StructureStart candidate, StructureStart installed) {
        return installed != null && candidate != installed;
    }

    /**
     * A null box throws NullPointerException. An empty collection gives false, and the search
     * stops at the first box that hits a reserved area.
     */
    static boolean intersectsReservedArea(
            DtcV4CityTerrainPlan plan, Collection<BoundingBox> pieceBounds) {
        Objects.requireNonNull(plan, "city terrain plan");
        Objects.requireNonNull(pieceBounds, "piece boxes");
        return pieceBounds.stream()
                .map(bounds -> Objects.requireNonNull(bounds, "piece bounding box"))
                .anyMatch(bounds -> plan.intersectsReservedArea(
                        bounds.m_162395_(),
                        bounds.m_162398_(),
                        bounds.m_162399_(),
                        bounds.m_162401_()));
    }
}
