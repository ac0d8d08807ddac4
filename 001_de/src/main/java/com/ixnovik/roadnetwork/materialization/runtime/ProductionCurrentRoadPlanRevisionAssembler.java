/*
 * Decides whether the given server level has a current road plan: a level whose dimension key is
 * not Level.f_46428_ always gets false, and any other level gets true only when the V4 plan
 * binding can bind for it now.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import java.util.Objects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * The production assembler: the overworld's plan is the V4 first connection between the Cities
 * capitals, bound once Cities has published its V4 terrain and gateways.
 */
public final class ProductionCurrentRoadPlanRevisionAssembler implements CurrentRoadPlanRevisionAssembler {
    public static final ProductionCurrentRoadPlanRevisionAssembler INSTANCE =
            new ProductionCurrentRoadPlanRevisionAssembler();

    private ProductionCurrentRoadPlanRevisionAssembler() {
    }

    @Override
    public boolean assemble(ServerLevel level) {
        Objects.requireNonNull(level, "level");
        // Only the overworld carries V4 cities; other dimensions never get a plan.
        if (!Level.f_46428_.equals(level.m_46472_())) {
            return false;
        }
        // An empty result from bindIfAvailable gives false rather than an exception, so a call
        // made too early simply reports no plan.
        return V4RoadRuntimePlanBinding.INSTANCE.bindIfAvailable(level).isPresent();
    }
}
