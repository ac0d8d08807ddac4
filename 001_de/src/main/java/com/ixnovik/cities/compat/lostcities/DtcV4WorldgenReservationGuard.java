package com.ixnovik.cities.compat.lostcities;

import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;
import de.quavero.dtc.biomes.worldgen.DtcV4CityTerrainPlan;

import java.util.Objects;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Reservation checks for V4 generation phases.
 *
 * <p>Non-V4 generators have no plan and keep vanilla behaviour. A V4 generator that still has
 * no bound city plan is a sequencing bug and fails immediately.
 */
public final class DtcV4WorldgenReservationGuard {
    private DtcV4WorldgenReservationGuard() {
    }



    /**
     * Returns null only for non-V4 generators. A V4 generator without a bound plan throws instead.
     */
    public static DtcV4CityTerrainPlan boundPlanOrNull(ChunkGenerator generator) {
        Objects.requireNonNull(generator, "chunk generator");
        if (!(generator instanceof DtcV4ChunkGenerator v4Generator)) {
            return null;
        }
        return v4Generator.boundCityPlan().orElseThrow(() -> new IllegalStateException(
                "V4 worldgen reached a mutating generation phase before its Cities plan was bound"
        ));
    }



    /**
     * Drops a valid structure start whose bounding box intersects the reserved city area.
     */
    public static StructureStart filterStructureStart(
            ChunkGenerator generator,
            StructureStart vanillaStart
    ) {
        Objects.requireNonNull(vanillaStart, "structure start");
        DtcV4CityTerrainPlan plan = boundPlanOrNull(generator);
        // Non-V4 generators and invalid starts pass through unchanged.
        if (plan == null || !vanillaStart.m_73603_()) {
            return vanillaStart;
        }
        BoundingBox bounds = vanillaStart.m_73601_();
        // An intersecting start is replaced as a whole, not trimmed to the free area.
        return plan.intersectsReservedArea(
                bounds.m_162395_(),
                bounds.m_162398_(),
                bounds.m_162399_(),
                bounds.m_162401_()
        ) ? StructureStart.f_73561_ : vanillaStart;
    }



    /**
     * Suppresses carvers in chunks that touch open-break protection, unless the plan provides an
     * exact carver mask.
     */
    public static boolean suppressesCarvers(ChunkGenerator generator, ChunkAccess chunk) {
        Objects.requireNonNull(chunk, "carver target chunk");
        DtcV4CityTerrainPlan plan = boundPlanOrNull(generator);
        if (plan == null) {
            return false;
        }
        // With an exact provider mask, carvers are not suppressed chunk-wide here.
        if (usesExactProviderCarverMask(plan)) {
            return false;
        }
        ChunkPos position = chunk.m_7697_();
        return plan.intersectsOpenBreakProtection(
                position.m_45604_(),
                position.m_45605_(),
                position.m_45608_(),
                position.m_45609_()
        );
    }

    /**
     * Plans with environment contract revision 2 and the natural seam profile provide an exact
     * provider carver mask.
     */
    static boolean usesExactProviderCarverMask(DtcV4CityTerrainPlan plan) {
        Objects.requireNonNull(plan, "V4 provider plan");
        // Both values must match. Any other revision or profile keeps chunk-wide suppression near
        // open-break protection.
        return plan.environmentContractRevision() == 2
                && plan.environmentProfile().equals("natural_seam_v2");
    }

}
