package com.ixnovik.roadnetwork.materialization.runtime;

import net.minecraft.server.level.ServerLevel;

/**
 * Assembles the current road plan revision of a level and binds it for the chunk writers.
 * Called on the server thread by {@link CurrentRoadPlanRuntimeCoordinator} until it succeeds.
 */
public interface CurrentRoadPlanRevisionAssembler {
    /**
     * Whether a current plan is bound for the level after the call. False means "not yet"; the
     * coordinator tries again later. A conflict between plans is thrown.
     */
    boolean assemble(ServerLevel level);
}
