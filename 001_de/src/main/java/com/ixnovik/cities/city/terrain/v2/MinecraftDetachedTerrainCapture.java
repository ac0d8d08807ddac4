package com.ixnovik.cities.city.terrain.v2;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerLevel;

/**
 * Captures the exact natural terrain of a read closure on chunks detached from the live world and
 * classifies every read cell.
 */
public interface MinecraftDetachedTerrainCapture {
    /**
     * Starts the capture on the server thread; the future completes with the facts and states of
     * exactly the closure's coverage.
     */
    CompletableFuture<CapturedExactTerrainSource> capture(ServerLevel level, ExactTerrainReadClosure readClosure,
                                                          ExactTerrainCellClassifier classifier);
}
