/*
 * Works as a SimplePreparableReloadListener whose first step runs on each reload and looks up the
 * active server. Unless there is no server, or DtcV4CityTerrainLifecycle says its overworld
 * requires a city plan, it calls the ReloadStartedListener with that server and a fresh token. The
 * Attempt it returns records whether the listener was called. The second step only null-checks
 * that Attempt.
 */
package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.terrain.v4.DtcV4CityTerrainLifecycle;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Tells terraced city production that a data reload has started on the live server, before any
 * reloaded data is prepared, so production can hold its chunk work against the staged data. Each
 * reload attempt gets its own token; no server bound, or a server on the V4 city plan (whose start
 * never binds the terraced classifier), means nothing to tell.
 */
public final class DtcTerracedProductionReloadGuard
        extends SimplePreparableReloadListener<DtcTerracedProductionReloadGuard.Attempt> {

    /** Receives the start of one reload attempt on a live server. */
    @FunctionalInterface
    public interface ReloadStartedListener {
        void reloadStarted(MinecraftServer server, Object reloadAttemptToken);
    }

    /** One reload attempt: the server it told (null when none was told) and its token. */
    public record Attempt(MinecraftServer server, Object token) {
        /**
         * True only when the listener was called for this attempt.
         */
        public boolean notified() {
            return server != null;
        }
    }

    private final Supplier<MinecraftServer> activeServer;
    private final ReloadStartedListener reloadStarted;

    public DtcTerracedProductionReloadGuard(Supplier<MinecraftServer> activeServer, ReloadStartedListener reloadStarted) {
        this.activeServer = Objects.requireNonNull(activeServer, "active server supplier");
        this.reloadStarted = Objects.requireNonNull(reloadStarted, "reload-started listener");
    }

    @Override
    protected Attempt m_5944_(ResourceManager resourceManager, ProfilerFiller profiler) {
        Objects.requireNonNull(resourceManager, "resource manager");
        MinecraftServer server = activeServer.get();
        // A new Object for each attempt, compared by identity, so two reloads never share a token;
        // an attempt that tells no one still gets one.
        Object token = new Object();
        if (server == null || DtcV4CityTerrainLifecycle.configuredOverworldRequiresCityPlan(server)) {
            return new Attempt(null, token);
        }
        reloadStarted.reloadStarted(server, token);
        return new Attempt(server, token);
    }

    @Override
    protected void m_5787_(Attempt attempt, ResourceManager resourceManager, ProfilerFiller profiler) {
        // Only null-checks the attempt; nothing else happens in this step.
        Objects.requireNonNull(attempt, "reload attempt");
    }
}
