/*
 * Checks a committed road plan bundle against a level in a fixed order and, only if every check
 * passes, hands it to RoadRuntimePlanBinding and then wakes chunks that were queued before any
 * plan was bound. The two public entry points differ only in whether a reopened native evidence
 * bundle travels along. The plain path passes null, which the binding later reports as an empty
 * nativeBundle(). Every refusal returns an empty Optional rather than throwing, and most refusals
 * are logged with the plan's root.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.roadnetwork.persistence.ReopenedNativeEvidenceBundle;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;
import com.mojang.logging.LogUtils;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

/**
 * Activates a committed road plan for a level: the plan must be for the level's seed and
 * dimension and for the world identity of the Cities gateways that are READY right now. The plan
 * is then bound, and chunks that loaded before any plan existed are replayed.
 */
public final class RoadRuntimePlanActivation {
    private static final Logger LOGGER = LogUtils.getLogger();

    private RoadRuntimePlanActivation() {
    }

    /** A committed plan bundle to activate. */
    public record Request(VerifiedRoadPlanBundle bundle) {
        /**
         * Only nulls are rejected here; whether the bundle suits a level is decided in activate.
         */
        public Request {
            Objects.requireNonNull(bundle, "bundle");
        }
    }

    /** A committed plan bundle together with the native evidence bundle reopened for it. */
    public record NativeRequest(VerifiedRoadPlanBundle bundle, ReopenedNativeEvidenceBundle nativeBundle) {
        public NativeRequest {
            Objects.requireNonNull(bundle, "bundle");
            Objects.requireNonNull(nativeBundle, "nativeBundle");
        }
    }

    public static Optional<RoadRuntimePlanBinding.Binding> activate(ServerLevel level, Request request) {
        Objects.requireNonNull(request, "request");
        // A null native bundle marks a plain activation. bind compares it by reference, so
        // repeating a plain activation with the same bundle and gateway set yields the existing
        // binding.
        return activate(level, request.bundle(), null);
    }

    public static Optional<RoadRuntimePlanBinding.Binding> activateNative(ServerLevel level, NativeRequest request) {
        Objects.requireNonNull(request, "request");
        return activate(level, request.bundle(), request.nativeBundle());
    }

    private static Optional<RoadRuntimePlanBinding.Binding> activate(ServerLevel level, VerifiedRoadPlanBundle bundle,
            ReopenedNativeEvidenceBundle nativeBundle) {
        Objects.requireNonNull(level, "level");
        // Nothing activates without a server, or when m_18695_() is false. Checking here returns
        // empty quietly instead of reaching bind's server-thread refusal.
        if (level.m_7654_() == null || !level.m_7654_().m_18695_()) {
            return Optional.empty();
        }
        String dimension = level.m_46472_().m_135782_().toString();
        VerifiedRoadPlanBundle.Manifest manifest = bundle.manifest();
        // Both the seed and the dimension string must match exactly; the dimension is compared in
        // the same string form that bind stores for the binding.
        if (manifest.worldSeed() != level.m_7328_() || !manifest.dimension().equals(dimension)) {
            LOGGER.warn("DTC Road plan {} is for {} seed {}, not this level", manifest.rootSha256(),
                    manifest.dimension(), manifest.worldSeed());
            return Optional.empty();
        }
        // resolve yields empty unless the Cities gateways are READY, and that case is only logged,
        // never retried here.
        CurrentCityGatewaySet gateways = CurrentCityGatewaySet.resolve(level).orElse(null);
        if (gateways == null) {
            LOGGER.warn("DTC Road plan {} not activated: Cities gateways are not READY", manifest.rootSha256());
            return Optional.empty();
        }
        CityRoadGatewayContractV1.WorldIdentity world = gateways.index().generation().world();
        if (!manifest.worldIdentityRootSha256().equals(world.worldIdentityRootSha256())) {
            LOGGER.warn("DTC Road plan {} not activated: world identity differs from the Cities gateways",
                    manifest.rootSha256());
            return Optional.empty();
        }
        // A failed archive preflight refuses activation without any log line from this method.
        if (!bundle.archivePreflight().matches(manifest, bundle.chunkArchive(), bundle.materialPalette())) {
            return Optional.empty();
        }
        RoadRuntimePlanBinding.Binding binding;
        try {
            // bind throws IllegalStateException when another current plan holds the server, or
            // when called off the server thread; either becomes a logged refusal instead of
            // escaping to the caller.
            binding = RoadRuntimePlanBinding.INSTANCE.bind(level, bundle, gateways, nativeBundle);
        } catch (IllegalStateException conflict) {
            LOGGER.warn("DTC Road plan {} not activated: {}", manifest.rootSha256(), conflict.getMessage());
            return Optional.empty();
        }
        // Waking runs only after a successful bind, so a refused activation schedules none of the
        // chunks that loaded before the plan; the woken count only reaches the log.
        int woken = RoadDeferredCurrentChunkQueue.wakeLoadedBeforePlan(level);
        LOGGER.info("DTC Road plan {} active in {}; {} chunks loaded before the plan scheduled",
                manifest.rootSha256(), dimension, woken);
        return Optional.of(binding);
    }
}
